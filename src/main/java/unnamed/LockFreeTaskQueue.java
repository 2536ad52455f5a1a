/*
 * Lock-free task queue built as a chain of Segment objects. _cur$volatile points at the current
 * segment, which starts with capacity 8. Each operation reads that pointer through Unsafe with
 * volatile semantics and tries the work on that segment. When the segment refuses, moveHeadForward
 * swings the pointer to its successor and the loop retries.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

public class LockFreeTaskQueue {
    public static final AtomicReferenceFieldUpdater updater =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeTaskQueue.class, Object.class, "_cur$volatile");
    public static final long curOffset;
    private volatile Object _cur$volatile = new Segment(8, false);

    static {
        try {
            // The offset is resolved once at class load; any failure is rethrown, so class
            // initialisation fails.
            curOffset = UnsafeAccess.UNSAFE.objectFieldOffset(LockFreeTaskQueue.class.getDeclaredField("_cur$volatile"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean addLast(Object element) {
        while (true) { // lock-free loop on cur segment
            Segment cur = (Segment) UnsafeAccess.UNSAFE.getObjectVolatile(this, curOffset);
            int result = cur.addLast(element);
            // 0: added, 1: segment frozen, 2: queue closed
            if (result == 0) {
                return true;
            }
            // Result 2 returns false so the caller learns the element was rejected; a value other
            // than 0, 1 or 2 retries at once.
            if (result != 1) {
                if (result != 2) {
                    continue;
                }
                return false;
            }
            // Help move to next
            moveHeadForward(cur);
        }
    }

    public final void close() {
        while (true) {
            Segment cur = (Segment) UnsafeAccess.UNSAFE.getObjectVolatile(this, curOffset);
            // Loops until a segment accepts the close, advancing past each one that refuses.
            if (cur.close()) {
                return;
            }
            moveHeadForward(cur);
        }
    }

    public final int size() {
        Segment cur = (Segment) UnsafeAccess.UNSAFE.getObjectVolatile(this, curOffset);
        long state = Segment.stateUpdater.get(cur);
        // tail index (bits 30..59) minus head index (bits 0..29)
        return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
    }

    public final Object removeFirstOrNull() {
        while (true) { // lock-free loop on cur segment
            Segment cur = (Segment) UnsafeAccess.UNSAFE.getObjectVolatile(this, curOffset);
            Object result = cur.tryRemoveFirst();
            // Any other result, null included, is returned as is; only the sentinel forces a move
            // to the next segment.
            if (result != Segment.REMOVED_TASK) {
                return result;
            }
            moveHeadForward(cur);
        }
    }

    // Replaces the stale `current` head by its next segment unless another thread already did
    private void moveHeadForward(Segment current) {
        Segment next = current.next();
        Unsafe unsafe;
        // The CAS is retried only while the pointer still holds current; once it differs, another
        // thread has advanced it and the loop ends.
        do {
            unsafe = UnsafeAccess.UNSAFE;
        } while (!unsafe.compareAndSwapObject(this, curOffset, current, next)
                && unsafe.getObjectVolatile(this, curOffset) == current);
    }

    /**
     * Same erased cast as elsewhere, so the static initializer can rethrow checked throwables.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
