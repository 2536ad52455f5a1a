package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A mutual-exclusion lock that records who holds it. The owner field is NO_OWNER while the lock is
 * free, and null while it is held without a named owner.
 */
public class Deferred {
    public static final Object NO_OWNER = new TaggedText(2, "NO_OWNER");
    public static final AtomicReferenceFieldUpdater OWNER_UPDATER = AtomicReferenceFieldUpdater.newUpdater(Deferred.class, Object.class, "owner");
    private volatile Object owner = NO_OWNER;

    /** Frees the lock; a non-null owner must be the one holding it. */
    public void release(Object owner) {
        while (true) {
            Object current = OWNER_UPDATER.get(this);
            if (current == NO_OWNER) {
                throw new IllegalStateException("This mutex is not locked");
            }
            if (owner != null && current != owner) {
                throw new IllegalStateException("This mutex is locked by " + current + ", but " + owner + " is expected");
            }
            if (OWNER_UPDATER.compareAndSet(this, current, NO_OWNER)) {
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "Mutex@" + LiveTranslatorUtils.hexIdentity(this) + "[isLocked=" + (OWNER_UPDATER.get(this) != NO_OWNER) + ",owner=" + OWNER_UPDATER.get(this) + "]";
    }
}
