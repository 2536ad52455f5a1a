package unnamed;

/**
 * defaultConfig is built once, when the class is first loaded.
 */
public abstract class AppConfig {
    /** How the HTTP client names itself in its thread names. */
    public static final String clientName = "livetranslator";
    public static final Config defaultConfig;

    static {
        ConfigBuilder builder = new ConfigBuilder(1);
        defaultConfig = new Config(builder);
    }
}
