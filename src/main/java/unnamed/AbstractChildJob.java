package unnamed;

/**
 * Continuation carrying a coroutine context. When no context is given, it is taken from the
 * connector.
 */
public abstract class AbstractChildJob extends BaseContinuation {
    public final CoroutineContext context;
    public transient Connector parent;

    public AbstractChildJob(Connector connector) {
        // A null connector leaves context null, and getContext then throws NullPointerException.
        this(connector, connector != null ? connector.getContext() : null);
    }

    @Override
    public final void detach() {
        Object intercepted = this.parent;
        // The dispatched parent is acted on only when set and not this. parent becomes COMPLETED
        // in every case.
        if (intercepted != null && intercepted != this) {
            CoroutineContext coroutineContext2 = this.context;
            coroutineContext2.getClass();
            // The context must hold an interceptor element, or getClass throws
            // NullPointerException.
            CoroutineContextElement coroutineContextElement = coroutineContext2.get(Base64Encoder.INTERCEPTOR_KEY);
            coroutineContextElement.getClass();
            CoroutineDispatcher coroutineDispatcher = (CoroutineDispatcher) coroutineContextElement;
            ((DispatchedContinuation) intercepted).l();
            CancellableCont cancellable = ((DispatchedContinuation) intercepted).o();
            if (cancellable != null) {
                cancellable.detachChild();
            }
        }
        this.parent = CompletedContinuation2.COMPLETED;
    }

    @Override
    public final CoroutineContext getContext() {
        CoroutineContext coroutineContext = this.context;
        // getClass forces a NullPointerException when context is null.
        coroutineContext.getClass();
        return coroutineContext;
    }

    public AbstractChildJob(Connector connector, CoroutineContext coroutineContext) {
        super(connector);
        this.context = coroutineContext;
    }
}
