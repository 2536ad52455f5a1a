/*
 * Suspension state for IterationJob.iterate, keeping the iterator and index across suspends; on
 * resume it stores the result, sets label's sign bit, and calls iterate again.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorContinuation extends AbstractChildJob {
    public Object result; public int label; public final IterationJob owner; public Iterator iterator; public int index;
    public IteratorContinuation(IterationJob owner, AbstractChildJob t) { super(t); this.owner = owner; }
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj; this.label |= -Integer.MIN_VALUE;
        return owner.iterate(this);
    }
}
