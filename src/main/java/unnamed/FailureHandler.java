/*
 * Reacts to a failure by finishing the request through an owner resolved from the cancellation
 * handler, falling back in steps when that does not work. The exception itself is never inspected.
 */
package unnamed;

public final class FailureHandler extends JobTask {
    public final BaseJob owner;
    public final RequestHolder request;
    public final JobCancellationHandler state;
    public final Object key;

    public FailureHandler(BaseJob owner, RequestHolder reqHolder, JobCancellationHandler cancellationHandler, Object obj) {
        this.owner = owner;
        this.request = reqHolder;
        this.state = cancellationHandler;
        this.key = obj;
    }

    @Override 
    public final boolean isActive() {
        return false;
    }

    @Override 
    public final void onFailure(Throwable exception) {
        JobCancellationHandler state = this.state;
        JobCancellationHandler resolveOwner = BaseJob.resolveOwner(state);
        BaseJob owner = this.owner;
        Object obj = this.key;
        RequestHolder reqHolder = this.request;
        if (resolveOwner == null || !owner.tryFinish(reqHolder, resolveOwner, obj)) {
            reqHolder.sender.send(new IndexedItem(2), 2);
            // The owner is resolved again after the send instead of reusing the first result, so
            // the second tryFinish sees the handler's state as it stands then; only if that also
            // fails is a result built and passed to finish.
            JobCancellationHandler retryOwner = BaseJob.resolveOwner(state);
            if (retryOwner == null || !owner.tryFinish(reqHolder, retryOwner, obj)) {
                owner.finish(owner.buildResult(reqHolder, obj));
            }
        }
    }
}
