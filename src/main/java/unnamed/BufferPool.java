package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Pools ByteChunk segments in buckets chosen by the current thread's id. Each bucket holds a
 * singly linked list through next, and the head's end field records the pooled total in bytes. A
 * thread claims a bucket by swapping in EMPTY and releases it by storing the new head. A thread
 * that finds EMPTY gives up: recycle drops the chunk and take allocates a new one.
 */
public abstract class BufferPool {
    // Placed in a bucket while a thread is working on it.
    public static final ByteChunk EMPTY;
    public static final int bucketMask;
    public static final AtomicReference[] buckets;

    static {
        EMPTY = new ByteChunk(new byte[0], 0, 0, false, false);
        // highestOneBit of 2n - 1 is the largest power of two not above it; with 4 processors, 7
        // gives 4 buckets, and indexing masks the id with 4 - 1 = 3.
        int highestOneBit = Integer.highestOneBit((Runtime.getRuntime().availableProcessors() * 2) - 1);
        bucketMask = highestOneBit;
        AtomicReference[] references = new AtomicReference[highestOneBit];
        for (int i = 0; i < highestOneBit; i++) {
            references[i] = new AtomicReference();
        }
        buckets = references;
    }

    public static final void recycle(ByteChunk byteChunk) {
        // Only a chunk that is linked to no other chunk may be pooled.
        if (!(byteChunk.next == null && byteChunk.previous == null)) {
            RequestHandler2.failIllegalArgument("Failed requirement.");
            return;
        }
        if (byteChunk.shared) {
            return;
        }
        int id = (int) (Thread.currentThread().getId() & (bucketMask - 1));
        AtomicReference atomicReference = buckets[id];
        ByteChunk empty = EMPTY;
        ByteChunk first = (ByteChunk) atomicReference.getAndSet(empty);
        if (first == empty) {
            return;
        }
        int firstEnd;
        if (first != null) {
            firstEnd = first.end;
        } else {
            firstEnd = 0;
        }
        // Each pooled chunk counts as 8192 bytes and the pool stops at 65536: a head with end
        // 57344 lets one more chunk in, which makes end 65536, and the next recycle is refused.
        if (firstEnd >= 65536) {
            atomicReference.set(first);
            return;
        }
        byteChunk.next = first;
        byteChunk.start = 0;
        // The new head's end holds the pool's running total, not a data length.
        byteChunk.end = 8192 + firstEnd;
        atomicReference.set(byteChunk);
    }

    public static final ByteChunk take() {
        int id = (int) (Thread.currentThread().getId() & (bucketMask - 1));
        AtomicReference atomicReference = buckets[id];
        ByteChunk empty = EMPTY;
        ByteChunk first = (ByteChunk) atomicReference.getAndSet(empty);
        if (first == empty) {
            return new ByteChunk();
        }
        // An empty bucket is restored to null before a fresh chunk is allocated.
        if (first == null) {
            atomicReference.set(null);
            return new ByteChunk();
        }
        // The rest of the list goes back into the bucket, and end is reset to 0 so the chunk is
        // handed out empty.
        atomicReference.set(first.next);
        first.next = null;
        first.end = 0;
        return first;
    }
}
