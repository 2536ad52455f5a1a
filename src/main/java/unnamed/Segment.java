package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * One ring of LockFreeTaskQueue. state packs the head index (bits 0..29), the tail index (bits
 * 30..59), a frozen bit (60) and a closed bit (61). A full or frozen ring is copied into a ring of
 * twice the capacity, which next() returns.
 */
public final class Segment {
    public static final Object REMOVED_TASK = new Object();
    public static final AtomicLongFieldUpdater<Segment> stateUpdater =
            AtomicLongFieldUpdater.newUpdater(Segment.class, "state");
    public static final AtomicReferenceFieldUpdater<Segment, Segment> nextUpdater =
            AtomicReferenceFieldUpdater.newUpdater(Segment.class, Segment.class, "nextSegment");

    static final long HEAD_MASK = (1L << 30) - 1;
    static final long TAIL_MASK = HEAD_MASK << 30;
    static final long FROZEN_MASK = 1L << 60;
    static final long CLOSED_MASK = 1L << 61;
    static final int MAX_CAPACITY_MASK = (1 << 30) - 1;

    public final int capacity;
    public final boolean singleConsumer;
    public final int mask;
    public final AtomicReferenceArray<Object> array;
    public volatile long state;
    public volatile Segment nextSegment;

    /** Marks a slot whose element was not yet written when the ring was copied. */
    static final class Placeholder {
        final int index;

        Placeholder(int index) {
            this.index = index;
        }
    }

    public Segment(int capacity, boolean singleConsumer) {
        this.capacity = capacity;
        this.singleConsumer = singleConsumer;
        this.mask = capacity - 1;
        this.array = new AtomicReferenceArray<>(capacity);
    }

    /** Returns 0 when added, 1 when this ring is frozen or full, 2 when the queue is closed. */
    public final int addLast(Object element) {
        while (true) {
            long state = this.state;
            if ((state & (FROZEN_MASK | CLOSED_MASK)) != 0) {
                return (state & CLOSED_MASK) != 0 ? 2 : 1;
            }
            int head = (int) (state & HEAD_MASK);
            int tail = (int) ((state & TAIL_MASK) >> 30);
            int mask = this.mask;
            if (((tail + 2) & mask) == (head & mask)) {
                return 1;
            }
            if (!this.singleConsumer && this.array.get(tail & mask) != null) {
                // A consumer has not cleared this slot yet: give up on a small or half-full ring.
                if (this.capacity < 1024 || ((tail - head) & MAX_CAPACITY_MASK) > (this.capacity >> 1)) {
                    return 1;
                }
                continue;
            }
            int newTail = (tail + 1) & MAX_CAPACITY_MASK;
            if (stateUpdater.compareAndSet(this, state, (state & ~TAIL_MASK) | ((long) newTail << 30))) {
                this.array.set(tail & mask, element);
                // If the ring was frozen meanwhile, the copy may hold a placeholder for this slot.
                Segment cur = this;
                while ((cur.state & FROZEN_MASK) != 0) {
                    cur = cur.next().fillPlaceholder(tail, element);
                    if (cur == null) {
                        break;
                    }
                }
                return 0;
            }
        }
    }

    private Segment fillPlaceholder(int index, Object element) {
        Object old = this.array.get(index & this.mask);
        if (old instanceof Placeholder && ((Placeholder) old).index == index) {
            this.array.set(index & this.mask, element);
            return this;
        }
        return null;
    }

    /** Returns the first element, null when empty, or REMOVED_TASK when this ring is frozen. */
    public final Object tryRemoveFirst() {
        while (true) {
            long state = this.state;
            if ((state & FROZEN_MASK) != 0) {
                return REMOVED_TASK;
            }
            int head = (int) (state & HEAD_MASK);
            int tail = (int) ((state & TAIL_MASK) >> 30);
            int mask = this.mask;
            if ((tail & mask) == (head & mask)) {
                return null;
            }
            Object element = this.array.get(head & mask);
            if (element == null) {
                if (this.singleConsumer) {
                    return null;
                }
                continue;
            }
            if (element instanceof Placeholder) {
                return null;
            }
            int newHead = (head + 1) & MAX_CAPACITY_MASK;
            if (stateUpdater.compareAndSet(this, state, (state & ~HEAD_MASK) | newHead)) {
                this.array.set(head & mask, null);
                return element;
            }
            if (!this.singleConsumer) {
                continue;
            }
            // A single consumer only loses the race to a freeze: take the element from the copies.
            Segment cur = this;
            while (true) {
                cur = cur.removeSlowPath(head, newHead);
                if (cur == null) {
                    return element;
                }
            }
        }
    }

    private Segment removeSlowPath(int oldHead, int newHead) {
        while (true) {
            long state = this.state;
            int head = (int) (state & HEAD_MASK);
            if ((state & FROZEN_MASK) != 0) {
                return next();
            }
            if (stateUpdater.compareAndSet(this, state, (state & ~HEAD_MASK) | newHead)) {
                this.array.set(head & this.mask, null);
                return null;
            }
        }
    }

    /** Closes the queue; false when this ring is already frozen and the next one must be closed. */
    public final boolean close() {
        while (true) {
            long state = this.state;
            if ((state & CLOSED_MASK) != 0) {
                return true;
            }
            if ((state & FROZEN_MASK) != 0) {
                return false;
            }
            if (stateUpdater.compareAndSet(this, state, state | CLOSED_MASK)) {
                return true;
            }
        }
    }

    public final boolean isClosed() {
        return (this.state & CLOSED_MASK) != 0;
    }

    /** Freezes this ring and returns its copy, creating the copy once. */
    public final Segment next() {
        long state;
        while (true) {
            state = this.state;
            if ((state & FROZEN_MASK) != 0 || stateUpdater.compareAndSet(this, state, state | FROZEN_MASK)) {
                state |= FROZEN_MASK;
                break;
            }
        }
        while (true) {
            Segment next = this.nextSegment;
            if (next != null) {
                return next;
            }
            nextUpdater.compareAndSet(this, null, copy(state));
        }
    }

    private Segment copy(long state) {
        Segment next = new Segment(this.capacity * 2, this.singleConsumer);
        int head = (int) (state & HEAD_MASK);
        int tail = (int) ((state & TAIL_MASK) >> 30);
        int index = head;
        while ((index & this.mask) != (tail & this.mask)) {
            Object value = this.array.get(index & this.mask);
            next.array.set(index & next.mask, value != null ? value : new Placeholder(index));
            index++;
        }
        next.state = state & ~FROZEN_MASK;
        return next;
    }
}
