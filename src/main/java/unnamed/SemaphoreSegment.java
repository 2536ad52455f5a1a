/*
 * One segment in a chain of Node segments, holding SEGMENT_SIZE acquirer slots in an atomic array.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends Node {
    public final AtomicReferenceArray<Object> acquirers = new AtomicReferenceArray<>(SemaphoreConstants.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getSlotCount() {
        return SemaphoreConstants.SEGMENT_SIZE;
    }

    @Override
    public void clearSlot(int index, CoroutineContext context) {
        // Marks the slot CANCELLED instead of emptying it, then calls onSlotCleared.
        this.acquirers.set(index, SemaphoreConstants.CANCELLED);
        onSlotCleared();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
    }
}
