package unnamed;

/**
 * A context holding one element: the element is itself a context.
 */
public interface CoroutineContextElement extends CoroutineContext {
    ContextKey getKey();
}
