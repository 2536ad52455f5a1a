package unnamed;

/** A configuration fixed from its builder's settings; AppConfig keeps the default one. */
public final class Config {
    public final int mode;

    public Config(ConfigBuilder builder) {
        this.mode = builder.mode;
    }
}
