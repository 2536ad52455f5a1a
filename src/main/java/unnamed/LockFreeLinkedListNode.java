/*
 * Builds the node of a concurrent doubly linked list whose links are read and swapped atomically
 * through Unsafe at field offsets computed once at class load. A node is marked removed by
 * swapping an unset next to CLOSED, and remove then unlinks it by skipping removed neighbours and
 * retrying its compare-and-swaps until the links settle. trySetNext and markRemoved race on the
 * same next field, so whichever succeeds first decides whether a node gains a successor or becomes
 * closed.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

/**
 * Doubly linked node. A next value of CLOSED means the node is marked removed, and null means
 * next is not yet set.
 */
public abstract class LockFreeLinkedListNode {
    /**
     * Each updater is paired with the offset of the same field; the updaters are only
     * null-checked, and every access goes through Unsafe with the offset.
     */
    public static final AtomicReferenceFieldUpdater nextUpdater;
    public static final long nextOffset;
    private volatile Object _next$volatile;
    private volatile Object _prev$volatile;
    public static final AtomicReferenceFieldUpdater prevUpdater;
    public static final long prevOffset;

    public LockFreeLinkedListNode(Node parent) {
        // next is left null, so a new node counts as not yet linked forward.
        this._prev$volatile = parent;
    }

    public final void cleanPrev() {
        prevUpdater.getClass();
        UnsafeAccess.UNSAFE.putObjectVolatile(this, prevOffset, null);
    }

    /**
     * Walks backwards through prev links to the first node that is not removed; null means the
     * chain ran out.
     */
    public final LockFreeLinkedListNode findLivePrev() {
        LockFreeLinkedListNode current = getPrev();
        while (current != null) {
            boolean isLive = !current.isRemoved();
            if (isLive) {
                return current;
            }
            prevUpdater.getClass();
            current = (LockFreeLinkedListNode) UnsafeAccess.UNSAFE.getObjectVolatile(current, prevOffset);
        }
        return null;
    }

    public final LockFreeLinkedListNode getNext() {
        // CLOSED is mapped to null, so callers see a removed node as having no successor.
        Object value = nextOrClosed();
        if (value == ResultHelper.CLOSED) return null;
        return (LockFreeLinkedListNode) value;
    }

    public final Object nextOrClosed() {
        nextUpdater.getClass();
        return UnsafeAccess.UNSAFE.getObjectVolatile(this, nextOffset);
    }

    public final LockFreeLinkedListNode getPrev() {
        prevUpdater.getClass();
        return (LockFreeLinkedListNode) UnsafeAccess.UNSAFE.getObjectVolatile(this, prevOffset);
    }

    public abstract boolean isRemoved();

    /**
     * Retries only while next still reads null; once it holds a node or CLOSED the result is
     * false, so at most one caller closes the node and a linked node cannot be closed this way.
     */
    public final boolean markRemoved() {
        Object mark = ResultHelper.CLOSED;
        Unsafe unsafe;
        do {
            nextUpdater.getClass();
            unsafe = UnsafeAccess.UNSAFE;
            if (unsafe.compareAndSwapObject(this, nextOffset, null, mark)) {
                return true;
            }
        } while (unsafe.getObjectVolatile(this, nextOffset) == null);
        return false;
    }

    public final void remove() {
        // Returns at once when next is unset or CLOSED, since there is no successor to repair.
        if (getNext() == null) return;

        restart:
        while (true) {
            LockFreeLinkedListNode prev = findLivePrev();
            LockFreeLinkedListNode next = getNext();
            // Throws NullPointerException if next became unset or CLOSED after the entry check.
            next.getClass();
            while (true) {
                LockFreeLinkedListNode successor = next;
                // A removed successor is skipped only when it has a next; otherwise it is kept as
                // the successor.
                if (successor.isRemoved()) {
                    // Skip removed successors while there is a next node
                    next = successor.getNext();
                    if (next != null) {
                        continue;
                    }
                }
                // Repair the prev pointer of the successor
                while (true) {
                    prevUpdater.getClass();
                    Object expected = UnsafeAccess.UNSAFE.getObjectVolatile(successor, prevOffset);
                    // A null prev on the successor stays null; otherwise it is pointed at the live
                    // predecessor found above.
                    LockFreeLinkedListNode newPrev = (LockFreeLinkedListNode) expected == null ? null : prev;
                    Unsafe unsafe;
                    do {
                        unsafe = UnsafeAccess.UNSAFE;
                        if (unsafe.compareAndSwapObject(successor, prevOffset, expected, newPrev)) {
                            if (prev != null) {
                                nextUpdater.getClass();
                                unsafe.putObjectVolatile(prev, nextOffset, successor);
                            }

                            // Another thread may have removed the successor or predecessor during
                            // the swaps, which would leave a link to a dead node, so the whole
                            // unlink is redone.
                            if ((successor.isRemoved() && successor.getNext() != null)
                                    || (prev != null && prev.isRemoved())) {
                                continue restart; // start outer loop again
                            }
                            return;
                        }
                    } while (unsafe.getObjectVolatile(successor, prevOffset) == expected);
                }
            }
        }
    }

    /**
     * Succeeds only when next is still null; a node already linked or marked CLOSED returns false,
     * so a removed node never gains a successor.
     */
    public final boolean trySetNext(Node value) {
        while (true) {
            nextUpdater.getClass();
            Object expected = null;
            if (UnsafeAccess.UNSAFE.compareAndSwapObject(this, nextOffset, expected, value)) {
                return true;
            }

            if (UnsafeAccess.UNSAFE.getObjectVolatile(this, nextOffset) != null) {
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        nextUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_next$volatile");
        try {
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            // The string names must match the declared volatile fields, or class loading fails.
            nextOffset = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_next$volatile"));
            prevUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_prev$volatile");
            prevOffset = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_prev$volatile"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
