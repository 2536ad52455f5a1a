/*
 * Mutable holder for one ConfigState reference, with no behavior.
 */
package unnamed;

public final class ConfigStateHolder {
    public ConfigState config;
}
