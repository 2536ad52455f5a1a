/*
 * Iterable view over a HandlerChain; each iterator call returns a fresh HandlerChainIterator over
 * the same chain.
 */
package unnamed;

import java.util.Iterator;

public final class ChainIterable implements Iterable{

    public final HandlerChain chain;

    public ChainIterable(HandlerChain handlerChainCache) {
        this.chain = handlerChainCache;
    }


    @Override
    public final Iterator iterator() {
        return new HandlerChainIterator(chain);
    }
}
