/*
 * A singleton coroutine context element that is its own key. get and minusKey match only a key
 * that Preconditions.isSameKey treats as this object.
 */
package unnamed;

public final class EmptyContextKey implements CoroutineContextElement, ContextKey {
    public static final EmptyContextKey INSTANCE = new EmptyContextKey();

    @Override
    public final ContextKey getKey() {
        return this;
    }

    @Override
    public final Object fold(Object obj, BiCallback biCallback) {
        // fold applies the callback once, to the accumulator and this single element.
        return biCallback.apply(obj, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return Preconditions.combine(this, coroutineContext);
    }

    @Override
    public final CoroutineContextElement get(ContextKey contextKey) {
        contextKey.getClass();
        // The getClass call rejects a null key with a NullPointerException.
        if (Preconditions.isSameKey(this, contextKey)) {
            return this;
        }
        return null;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey contextKey) {
        contextKey.getClass();
        // Removing its own key leaves an empty context. Any other key returns this element
        // unchanged.
        return Preconditions.isSameKey(this, contextKey) ? EmptyContext.INSTANCE : this;
    }
}
