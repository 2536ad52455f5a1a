/*
 * Pairs an iterator source with a mapper. Each `iterator()` call builds a fresh `MappedIterator`
 * from this object, so any iteration state lives in that iterator rather than here.
 */
package unnamed;

import java.util.Iterator;

public final class MappedIterable implements ItemSource {
    public final CallbackDispatcher mapper;
    public final IteratorSource source;

    public MappedIterable(IteratorSource iteratorSource, CallbackDispatcher callbackDispatcher) {
        this.source = iteratorSource;
        this.mapper = callbackDispatcher;
    }

    @Override
    public final Iterator iterator() {
        return new MappedIterator(this);
    }
}
