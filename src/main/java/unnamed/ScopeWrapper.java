package unnamed;

public final class ScopeWrapper implements SessionProvider {

    public final Stream delegate;
    public final ExecutionContext context;

    public ScopeWrapper(Stream continuationDispatcher, ExecutionContext coroutineContext) {
        this.delegate = continuationDispatcher;
        this.context = coroutineContext;
    }

    /**
     * Always returns the context given to the constructor.
     */
    @Override
    public final ExecutionContext getSession() {
        return context;
    }
}
