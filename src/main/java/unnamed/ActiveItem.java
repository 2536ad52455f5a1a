package unnamed;

/**
 * A gate that is always open, is its own session and is never empty.
 */
public final class ActiveItem extends TaskBase implements ConnectionGate {
    /** Permission bits this list is closed for; entries of a closed kind are no longer added. */
    public int closedPermissions;

    /**
     * Closes the list for permission (2: child handles, as a completing job does once no child is
     * left to wait for); marker is the entry that stands for the closing.
     */
    public final synchronized void send(TaskBase marker, int permission) {
        closedPermissions |= permission;
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final ActiveItem getSession() {
        return this;
    }

    public final boolean isEmpty() {
        return false;
    }
}
