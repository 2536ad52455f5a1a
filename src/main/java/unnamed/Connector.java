package unnamed;

/**
 * A continuation: accept resumes it with a result, and getContext is its coroutine context.
 */
public interface Connector {
    CoroutineContext getContext();

    void accept(Object result);
}
