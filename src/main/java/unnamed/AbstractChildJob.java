/*
 * Lazily wraps a continuation frame for dispatch and detaches it again. `intercepted()` builds the
 * dispatcher-bound wrapper once and caches it in `parent`. `detach()` later tells that wrapper's
 * cancellable to let go of its child, then leaves `parent` at the `COMPLETED` marker.
 */
package unnamed;

public abstract class AbstractChildJob extends BaseContinuation {
    /**
     * Fixed at construction. The one-argument constructor copies it from the caller's connector,
     * so it is null when that connector is null.
     */
    public final CoroutineContext context;
    /**
     * Null until `intercepted()` runs. It then holds either a `DispatchedContinuation` or this
     * frame itself (when no dispatcher is present), and after `detach()` it holds
     * `CompletedFrameMarker.COMPLETED`.
     */
    public transient Connector parent;

    /**
     * Inherits the caller's context, falling back to null when there is no caller.
     */
    public AbstractChildJob(Connector connector) {
        this(connector, connector != null ? connector.getContext() : null);
    }

    @Override
    public final void detach() {
        Object intercepted = this.parent;
        // Only a frame that got a `DispatchedContinuation` wrapper from `intercepted()` has a
        // cancellable to detach; a frame that wrapped itself skips straight to the marker.
        if (intercepted != null && intercepted != this) {
            CoroutineContext coroutineContext2 = this.context;
            // `getClass()` throws `NullPointerException` here when the context is null; the same
            // check is applied to the dispatcher element below.
            coroutineContext2.getClass();
            CoroutineContextElement coroutineContextElement = coroutineContext2.get(ByteStrings.dispatcherKey);
            coroutineContextElement.getClass();
            CoroutineDispatcher coroutineDispatcher = (CoroutineDispatcher) coroutineContextElement;
            CancellableCont cancellable = ((DispatchedContinuation) intercepted).cancellable;
            if (cancellable != null) {
                cancellable.detachChild();
            }
        }
        // Set on every path, so once detached the frame no longer reports a wrapper.
        this.parent = CompletedFrameMarker.COMPLETED;
    }

    /** This frame bound to the dispatcher of its context, made once and kept in parent. */
    public final Connector intercepted() {
        Connector result = this.parent;
        if (result == null) {
            CoroutineDispatcher dispatcher = (CoroutineDispatcher) getContext().get(ByteStrings.dispatcherKey);
            result = dispatcher != null ? new DispatchedContinuation(dispatcher, this) : this;
            this.parent = result;
        }
        return result;
    }

    @Override
    public final CoroutineContext getContext() {
        CoroutineContext coroutineContext = this.context;
        // Fails fast with `NullPointerException` when the frame was built without a context.
        coroutineContext.getClass();
        return coroutineContext;
    }

    public AbstractChildJob(Connector connector, CoroutineContext coroutineContext) {
        super(connector);
        this.context = coroutineContext;
    }
}
