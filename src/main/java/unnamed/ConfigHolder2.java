package unnamed;

public final class ConfigHolder2 {
    /**
     * Null until assigned.
     */
    public ConfigState config;
}
