package unnamed;

/**
 * Attached as a suppressed exception to a coroutine failure so the report shows the context it
 * failed in; it carries no stack trace of its own.
 */
public final class ContextDiagnosticException extends RuntimeException {
    public final transient CoroutineContext context;

    public ContextDiagnosticException(CoroutineContext context) {
        super(String.valueOf(context));
        this.context = context;
    }

    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
