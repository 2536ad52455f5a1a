package unnamed;

import java.util.Arrays;

/**
 * A binary min-heap of scheduled AsyncTimeouts ordered by timeoutAt, 1-based in data. Each timeout
 * keeps its slot in index, -1 while not queued. Guarded by AsyncTimeout.lock.
 */
public final class TimeoutRegistry {
    public AsyncTimeout[] data;
    public int size;

    /** The timeout due first, or null when none is queued. */
    public final AsyncTimeout first() {
        return this.size == 0 ? null : this.data[1];
    }

    public final void add(AsyncTimeout node) {
        int newSize = this.size + 1;
        this.size = newSize;
        if (newSize == this.data.length) {
            this.data = Arrays.copyOf(this.data, newSize * 2);
        }
        siftUp(newSize, node);
    }

    public final void removeFromHeap(AsyncTimeout node) {
        int index = node.index;
        if (index == -1) {
            RequestHandler2.failIllegalArgument("Failed requirement.");
            return;
        }
        int oldSize = this.size;
        AsyncTimeout last = this.data[oldSize];
        node.index = -1;
        this.data[oldSize] = null;
        this.size = oldSize - 1;
        if (node == last) {
            return;
        }
        // The last node takes the removed slot and moves up or down to where it belongs.
        if (index > 1 && last.timeoutAt - this.data[index / 2].timeoutAt < 0) {
            siftUp(index, last);
        } else {
            siftDown(index, last);
        }
    }

    private void siftUp(int index, AsyncTimeout node) {
        while (index > 1) {
            AsyncTimeout parent = this.data[index / 2];
            if (node.timeoutAt - parent.timeoutAt >= 0) {
                break;
            }
            this.data[index] = parent;
            parent.index = index;
            index /= 2;
        }
        this.data[index] = node;
        node.index = index;
    }

    private void siftDown(int index, AsyncTimeout node) {
        int size = this.size;
        while (index * 2 <= size) {
            int child = index * 2;
            if (child + 1 <= size && this.data[child + 1].timeoutAt - this.data[child].timeoutAt < 0) {
                child++;
            }
            if (node.timeoutAt - this.data[child].timeoutAt <= 0) {
                break;
            }
            this.data[index] = this.data[child];
            this.data[index].index = index;
            index = child;
        }
        this.data[index] = node;
        node.index = index;
    }
}
