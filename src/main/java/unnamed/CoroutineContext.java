/*
 * A keyed, immutable set of context elements that can be folded, combined, looked up by key, and
 * reduced by key.
 */
package unnamed;

public interface CoroutineContext {
    Object fold(Object initial, BiCallback operation);

    CoroutineContext plus(CoroutineContext coroutineContext);

    CoroutineContextElement get(ContextKey contextKey);

    CoroutineContext minusKey(ContextKey contextKey);
}
