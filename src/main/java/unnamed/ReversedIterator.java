/*
 * A read-only ListIterator that walks a List by index through its get, with cursor as its only
 * state. next reads at cursor and then advances it, while previous steps back and then reads.
 * Every mutating method throws UnsupportedOperationException.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A read-only list iterator over a reversed list view, starting at index; it reads through the
 * view's own get, which already maps each index to the mirrored element.
 */
public final class ReversedIterator implements ListIterator {
    public final List list;
    public int cursor;

    public ReversedIterator(List list, int index) {
        // index may equal size, which starts the iterator past the end so that only previous can
        // move. For a list of 3, valid starts are 0 through 3.
        if (index < 0 || index > list.size()) {
            throw new IndexOutOfBoundsException("Position index " + index + " must be in range [0, " + list.size() + "].");
        }
        this.list = list;
        this.cursor = index;
    }

    @Override
    public final boolean hasNext() {
        return cursor < list.size();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(cursor++);
    }

    @Override
    public final boolean hasPrevious() {
        return cursor > 0;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--cursor);
    }

    @Override
    public final int nextIndex() {
        return cursor;
    }

    @Override
    public final int previousIndex() {
        // At cursor 0 this returns -1, which marks the start of the list.
        return cursor - 1;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void set(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
