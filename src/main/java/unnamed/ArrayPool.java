package unnamed;

/**
 * A pool that keeps at most capacity arrays for reuse.
 */
public final class ArrayPool {
    public final int capacity;

    public ArrayPool(int capacity) {
        this.capacity = capacity;
    }
}
