/*
 * Keeps HeapNode entries as a binary min-heap in an array, ordered by each node's compareTo. The
 * size lives in a volatile field accessed through SIZE_UPDATER. swap keeps every node's index
 * field equal to its array slot, so a node can later be removed with removeAt(node.index). push
 * appends and sifts up; removeAt fills the hole with the last node, sifts it up or down, then
 * detaches the removed node.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class TimerHeap {
    private volatile int _size$volatile;
    public HeapNode[] heap;

    public static final AtomicIntegerFieldUpdater SIZE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(TimerHeap.class, "_size$volatile");

    public final void siftUp(int index) {
        int parent;
        while (index > 0) {
            HeapNode[] nodes = this.heap;
            // The parent of slot i is (i - 1) / 2, so slot 5 has parent 2. The loop stops once the
            // parent is no greater than the node.
            Comparable comparable = nodes[parent = (index - 1) / 2];
            HeapNode other = nodes[index];
            if (comparable.compareTo(other) <= 0) break;
            this.swap(index, parent);
            index = parent;
        }
    }

    public final void swap(int first, int second) {
        HeapNode[] nodes = this.heap;
        HeapNode secondNode = nodes[second];
        HeapNode firstNode = nodes[first];
        nodes[first] = secondNode;
        nodes[second] = firstNode;
        // Index fields move with the nodes, so each node still knows its slot.
        secondNode.index = first;
        firstNode.index = second;
    }

    public final void push(HeapNode node) {
        // The cast requires this heap to be a PlaybackTimestamp; otherwise it throws
        // ClassCastException.
        node.setHeap((PlaybackTimestamp) this);
        HeapNode[] nodes = this.heap;
        if (nodes == null) {
            // Starts with 4 slots and doubles when full; size 4 in a 4-slot array grows it to 8.
            nodes = new HeapNode[4];
            this.heap = nodes;
        } else if (SIZE_UPDATER.get(this) >= nodes.length) {
            nodes = Arrays.copyOf(nodes, SIZE_UPDATER.get(this) * 2);
            this.heap = nodes;
        }
        // The new node takes slot size, and then size grows by one.
        int size = SIZE_UPDATER.get(this);
        SIZE_UPDATER.set(this, size + 1);
        nodes[size] = node;
        node.index = size;
        this.siftUp(size);
    }

    public final HeapNode removeAt(int index) {
        HeapNode[] nodes = this.heap;
        // After the decrement, size names the last occupied slot, which will be vacated.
        SIZE_UPDATER.set(this, SIZE_UPDATER.get(this) - 1);
        // Removing the node in the last slot needs no reordering.
        if (index < SIZE_UPDATER.get(this)) {
            this.swap(index, SIZE_UPDATER.get(this));
            int parent = (index - 1) / 2;
            if (index > 0) {
                HeapNode node = nodes[index];
                HeapNode parentNode = nodes[parent];
                // A moved node smaller than its parent can only go up, so sifting down is skipped.
                if (node.compareTo(parentNode) < 0) {
                    this.swap(index, parent);
                    this.siftUp(parent);
                    HeapNode removed = nodes[SIZE_UPDATER.get(this)];
                    removed.setHeap(null);
                    removed.index = -1;
                    nodes[SIZE_UPDATER.get(this)] = null;
                    return removed;
                }
            }
            // Sift the moved node down towards the smaller child.
            while (true) {
                int child;
                int right;
                // The children of slot i are 2i + 1 and 2i + 2, so slot 1 has children 3 and 4.
                // The loop ends at a leaf or when the node is no greater than its smaller child.
                if ((right = 2 * index + 1) >= SIZE_UPDATER.get(this)) break;
                HeapNode[] current = this.heap;
                child = right;
                if ((right += 1) < SIZE_UPDATER.get(this)) {
                    HeapNode rightNode = current[right];
                    HeapNode leftNode = current[child];
                    child = rightNode.compareTo(leftNode) < 0 ? right : child;
                }
                HeapNode node = current[index];
                HeapNode childNode = current[child];
                if (node.compareTo(childNode) <= 0) break;
                this.swap(index, child);
                index = child;
            }
        }
        // After the swaps the removed node sits in the vacated last slot; that slot is cleared,
        // and the node gets no heap and index -1.
        HeapNode removed = nodes[SIZE_UPDATER.get(this)];
        removed.setHeap(null);
        removed.index = -1;
        nodes[SIZE_UPDATER.get(this)] = null;
        return removed;
    }
}
