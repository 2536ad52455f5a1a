package unnamed;

/** Hands out the shared do-nothing source, NoopLogger.INSTANCE, whatever the kind. */
public final class DefaultViewFactory implements ViewFactory {
    public final int kind;

    public DefaultViewFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final StatusSource create() {
        return NoopLogger.INSTANCE;
    }
}
