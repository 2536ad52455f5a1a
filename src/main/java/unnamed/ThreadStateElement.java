package unnamed;

/**
 * A context element that installs its own state on the thread that resumes a coroutine and puts
 * the previous state back when the coroutine suspends.
 */
public interface ThreadStateElement extends CoroutineContextElement {
    /** Installs this element's state for context and returns the state it replaced. */
    Object updateThreadContext(CoroutineContext context);

    void restoreThreadContext(CoroutineContext context, Object oldState);
}
