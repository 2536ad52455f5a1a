package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A segment of a linked list of fixed-size slot arrays, found by id. The segment is removed from
 * the list once every slot is cleared and no pointer refers to it, unless it is the tail.
 */
public abstract class Node extends LockFreeLinkedListNode {
    public final long id;
    // cleared slots in the low 16 bits, pointers to this segment above them
    private final AtomicInteger cleanedAndPointers;

    public Node(long id, Node prev, int pointers) {
        super(prev);
        this.id = id;
        this.cleanedAndPointers = new AtomicInteger(pointers << 16);
    }

    public abstract int getSlotCount();

    public abstract void clearSlot(int index, CoroutineContext context);

    @Override
    public final boolean isRemoved() {
        return this.cleanedAndPointers.get() == getSlotCount() && getNext() != null;
    }

    /** Counts one more cleared slot and unlinks the segment when that was the last one. */
    public final void onSlotCleared() {
        if (this.cleanedAndPointers.incrementAndGet() == getSlotCount()) {
            remove();
        }
    }
}
