package unnamed;

/**
 * defaultConfig is built once, when the class is first loaded.
 */
public abstract class AppConfig {
    public static final Config defaultConfig;

    static {
        ConfigBuilder builder = new ConfigBuilder(1);
        defaultConfig = new Config(builder);
    }
}
