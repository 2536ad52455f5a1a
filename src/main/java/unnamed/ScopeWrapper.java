package unnamed;

/**
 * SessionProvider that returns the CoroutineContext given at construction; the BufferedReadChannel
 * is stored alongside it but getSession does not read it.
 */
public final class ScopeWrapper implements SessionProvider {

    public final BufferedReadChannel delegate;
    public final CoroutineContext context;

    public ScopeWrapper(BufferedReadChannel continuationDispatcher, CoroutineContext coroutineContext) {
        this.delegate = continuationDispatcher;
        this.context = coroutineContext;
    }

    @Override
    public final CoroutineContext getSession() {
        return context;
    }
}
