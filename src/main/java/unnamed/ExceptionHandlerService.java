package unnamed;

/**
 * A process-wide handler for uncaught coroutine failures, found through ServiceLoader.
 */
public interface ExceptionHandlerService {
    void handleException(Throwable exception);
}
