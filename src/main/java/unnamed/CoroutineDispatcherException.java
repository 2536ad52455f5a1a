/*
 * Checked exception that wraps a throwable raised by a coroutine dispatcher.
 */
package unnamed;

// 协程调度失败异常，保存原始 cause 并在详细信息中携带调度器与上下文。
public final class CoroutineDispatcherException extends Exception {
    /**
     * Holds the same throwable passed to super, and getCause returns this field instead of the
     * inherited cause.
     */
    public final Throwable cause;

    public CoroutineDispatcherException(Throwable throwable, CoroutineDispatcher coroutineDispatcher, CoroutineContext coroutineContext) {
        super("Coroutine dispatcher " + coroutineDispatcher + " threw an exception, context = " + coroutineContext, throwable);
        this.cause = throwable;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
