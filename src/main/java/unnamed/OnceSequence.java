/*
 * Hands out the iterator of the wrapped source once: the first iterator call takes the source out
 * atomically, and every later call fails through ErrorLogger.failIllegalState.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence
implements ItemSource {
    public final AtomicReference reference;

    public OnceSequence(IteratorSource iteratorSource) {
        this.reference = new AtomicReference(iteratorSource);
    }

    @Override
    public final Iterator iterator() {
        ItemSource itemSource = (ItemSource)this.reference.getAndSet(null);
        if (itemSource != null) return itemSource.iterator();
        ErrorLogger.failIllegalState("This sequence can be consumed only once.");
        return null;
    }
}
