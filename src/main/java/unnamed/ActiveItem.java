package unnamed;

/**
 * A gate that is always open, is its own session and is never empty.
 */
public final class ActiveItem extends TaskBase implements ConnectionGate {
    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final ActiveItem getSession() {
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }
}
