package unnamed;

/**
 * A context element whose lookup key is the shared DEFAULT instance.
 */
public interface ConfigDefaults extends ContextElement, ContextKeyHolder {
    ConfigDefaultsKey DEFAULT = ConfigDefaultsKey.INSTANCE;
}
