package unnamed;

/**
 * Key under which an element is stored in a {@link CoroutineContext}; keys compare by identity.
 */
public interface ContextKey {
}
