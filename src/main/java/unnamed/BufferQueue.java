package unnamed;

import java.util.ArrayDeque;

/** A queue of pooled buffers that keeps its element count in a field. */
public final class BufferQueue extends ArrayDeque<Object> {
    public int count;

    @Override
    public void addLast(Object element) {
        super.addLast(element);
        this.count++;
    }
}
