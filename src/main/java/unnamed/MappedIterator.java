package unnamed;

import java.util.Iterator;

/**
 * A read-only iterator that walks the source values of a MappedIterable and yields each one
 * through its mapper.
 */
public final class MappedIterator implements Iterator {
    public final MappedIterable sequence;
    public final Iterator iterator;

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // Each element is mapped lazily on next, using the sequence's mapper at call time.
        return this.sequence.mapper.apply(this.iterator.next());
    }

    @Override
    public final void remove() {
        // remove always throws, even right after next.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public MappedIterator(MappedIterable sequence) {
        this.sequence = sequence;
        // The source values are cast to Iterable, so a source that is not Iterable fails here at
        // construction with a ClassCastException.
        this.iterator = ((Iterable) sequence.source.values).iterator();
    }
}
