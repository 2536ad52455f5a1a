package unnamed;

/**
 * Last stop for a coroutine exception that no handler in its context took: the current thread's
 * uncaught exception handler.
 */
public final class UncaughtHandling {
    private UncaughtHandling() {
    }

    public static void handle(CoroutineContext context, Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
