package unnamed;

/** Collects the setting a Config is built with. */
public final class ConfigBuilder {
    public final int mode;

    public ConfigBuilder(int mode) {
        this.mode = mode;
    }
}
