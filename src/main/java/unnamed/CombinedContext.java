/*
 * An immutable chain of context elements in which each node holds one element and the context to
 * its left, so the newest element sits at the right end. fold visits elements from the leftmost to
 * the newest. get searches from the newest back, so a later element with a key hides an earlier
 * one. minusKey rebuilds only the nodes it must change. equals ignores order: it compares element
 * counts, then checks each element by key in the other chain.
 */
package unnamed;

import java.io.Serializable;

public final class CombinedContext implements CoroutineContext, Serializable {
    public final CoroutineContext left;
    public final CoroutineContextElement element;

    public CombinedContext(CoroutineContextElement coroutineContextElement, CoroutineContext coroutineContext) {
        this.left = coroutineContext;
        this.element = coroutineContextElement;
    }

    @Override // unnamed.CoroutineContext
    public Object fold(Object r, BiCallback biCallback) {
        // The left side is folded first, so the operation sees the oldest element first; for a
        // chain of a then b, the result is apply(apply(r, a), b).
        return biCallback.apply(this.left.fold(r, biCallback), this.element);
    }

    @Override // unnamed.CoroutineContext
    public CoroutineContext plus(CoroutineContext coroutineContext) {
        // Adding the empty context returns this unchanged; otherwise the other context's elements
        // are folded onto this chain, which is the starting value, through the combining function
        // of kind 1.
        return coroutineContext == EmptyContext.INSTANCE ? this : (CoroutineContext) coroutineContext.fold(this, new CombiningFunction(1));
    }

    @Override // unnamed.CoroutineContext
    public CoroutineContextElement get(ContextKey contextKey) {
        // The walk is a loop rather than recursion, so long chains add no stack depth; the
        // leftmost context is not a CombinedContext and answers the lookup itself.
        CombinedContext t = this;
        while (true) {
            CoroutineContextElement coroutineContextElement = t.element.get(contextKey);
            if (coroutineContextElement != null) {
                return coroutineContextElement;
            }
            CoroutineContext parent = t.left;
            if (!(parent instanceof CombinedContext)) {
                return (CoroutineContextElement) parent.get(contextKey);
            }
            t = (CombinedContext) parent;
        }
    }

    public String toString() {
        // The fold starts from an empty string and uses the kind 0 combining function; the result
        // is wrapped in square brackets.
        return "[" + ((String) fold("", new CombiningFunction(0))) + "]";
    }

    @Override // unnamed.CoroutineContext
    public CoroutineContext minusKey(ContextKey contextKey) {
        // When this node's element matches the key, only this node is dropped and the untouched
        // left side is returned.
        CoroutineContextElement found = this.element.get(contextKey);
        CoroutineContext parent = this.left;
        if (found != null) {
            return parent;
        }
        CoroutineContext remaining = parent.minusKey(contextKey);
        // An unchanged left side returns this without allocating; an emptied left side leaves the
        // element alone. For chain A, B, C with C newest, minusKey(B) gets A back from the left,
        // so the result is a new node holding C with A on its left.
        return remaining == parent ? this : remaining == EmptyContext.INSTANCE ? this.element : new CombinedContext(this.element, remaining);
    }

    public int hashCode() {
        // The left side's hash is added in, and addition does not depend on order, so chains with
        // the same elements in a different order hash alike; this matches equals, which ignores
        // order.
        return this.element.hashCode() + this.left.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CombinedContext)) {
            return false;
        }
        CombinedContext other = (CombinedContext) obj;
        // Contexts with a different number of elements are never equal.
        int otherSize = 2;
        CombinedContext t = other;
        while (true) {
            CoroutineContext next = t.left;
            t = next instanceof CombinedContext ? (CombinedContext) next : null;
            if (t == null) {
                break;
            }
            otherSize++;
        }
        int size = 2;
        CombinedContext t2 = this;
        while (true) {
            CoroutineContext next = t2.left;
            t2 = next instanceof CombinedContext ? (CombinedContext) next : null;
            if (t2 == null) {
                break;
            }
            size++;
        }
        if (otherSize != size) {
            return false;
        }
        // Every element of this context must also be in the other one.
        CombinedContext t3 = this;
        while (true) {
            CoroutineContextElement coroutineContextElement = t3.element;
            // With equal counts, finding each of this chain's elements under its key in the other
            // chain is enough for equality.
            if (!Preconditions.areEqual(other.get(coroutineContextElement.getKey()), coroutineContextElement)) {
                return false;
            }
            CoroutineContext coroutineContext = t3.left;
            if (!(coroutineContext instanceof CombinedContext)) {
                // The end of the chain is taken as a single element and checked the same way as
                // the others.
                CoroutineContextElement last = (CoroutineContextElement) coroutineContext;
                return Preconditions.areEqual(other.get(last.getKey()), last);
            }
            t3 = (CombinedContext) coroutineContext;
        }
    }
}
