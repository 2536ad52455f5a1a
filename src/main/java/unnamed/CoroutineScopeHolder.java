/*
 * Wraps a single coroutine context as a session provider: getSession hands back that same context,
 * and toString prints it in CoroutineScope(...) form.
 */
package unnamed;

public final class CoroutineScopeHolder implements SessionProvider {
    public final CoroutineContext coroutineContext;

    public CoroutineScopeHolder(CoroutineContext coroutineContext) {
        this.coroutineContext = coroutineContext;
    }

    @Override
    public String toString() {
        return "CoroutineScope(coroutineContext=" + this.coroutineContext + ')';
    }

    @Override
    public CoroutineContext getSession() {
        return this.coroutineContext;
    }
}
