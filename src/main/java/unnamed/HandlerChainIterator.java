package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a HandlerChain from the given link to its end, yielding each handler. */
public final class HandlerChainIterator implements Iterator {
    public HandlerChain current;

    public HandlerChainIterator(HandlerChain chain) {
        this.current = chain;
    }

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public Object next() {
        HandlerChain link = current;
        if (link == null) {
            throw new NoSuchElementException();
        }
        current = link.next;
        return link.handler;
    }
}
