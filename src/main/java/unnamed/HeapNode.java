package unnamed;

/**
 * An entry of a TimerHeap: index mirrors its slot in the heap array, -1 when not in a heap.
 */
@SuppressWarnings("rawtypes")
public abstract class HeapNode implements Comparable {
    public int index = -1;
    public PlaybackTimestamp heap;

    public void setHeap(PlaybackTimestamp heap) {
        this.heap = heap;
    }
}
