/*
 * Iterates a list from a starting index up to its size, which is read again on each hasNext.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list from the given index.
 */
public final class EntryIterator implements Iterator<Object> {
    public int index;
    public final List<?> list;

    public EntryIterator(int index, List<?> list) {
        this.index = index;
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment returns the element at index, then advances the index.
        return list.get(index++);
    }
}
