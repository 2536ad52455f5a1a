package unnamed;

/**
 * A context element that handles the uncaught failures of coroutines run in its context.
 */
public interface ExceptionHandlerElement extends CoroutineContextElement {
    ContextKey KEY = new ContextKey() {
    };

    void handleException(Throwable exception);
}
