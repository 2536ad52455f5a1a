/*
 * Acts as a context holding just this one element: get and minusKey match only its own key,
 * compared by reference, and fold applies the operation once to this element. plus returns this
 * element when the other context is empty, and otherwise folds that context starting from this
 * element with CombiningFunction(1).
 */
package unnamed;

/**
 * A single context element stored under elementKey.
 */
public abstract class AbstractContextElement implements CoroutineContextElement {
    public final ContextKey elementKey;

    public AbstractContextElement(ContextKey elementKey) {
        this.elementKey = elementKey;
    }

    @Override
    public ContextKey getKey() {
        return this.elementKey;
    }

    @Override
    public Object fold(Object initial, BiCallback operation) {
        return operation.apply(initial, this);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return context == EmptyContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new CombiningFunction(1));
    }

    @Override
    public CoroutineContextElement get(ContextKey key) {
        // A distinct key object that merely looks equal does not match, so get returns null.
        return getKey() == key ? this : null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return getKey() == key ? EmptyContext.INSTANCE : this;
    }
}
