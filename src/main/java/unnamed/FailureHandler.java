package unnamed;

public final class FailureHandler extends JobTask {
    public final BaseJob owner;
    public final RequestHolder request;
    public final JobCancellationHandler state;
    public final Object key;

    public FailureHandler(BaseJob job2, RequestHolder reqHolder, JobCancellationHandler cancellationHandler, Object obj) {
        this.owner = job2;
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
        BaseJob job2 = this.owner;
        Object obj = this.key;
        RequestHolder reqHolder = this.request;
        // The first attempt finishes through the resolved owner. If there is no owner or that
        // fails, IndexedItem(2) is sent and the attempt is retried once. After that the job
        // finishes with a built result.
        if (resolveOwner == null || !job2.tryFinish(reqHolder, resolveOwner, obj)) {
            reqHolder.sender.send(new IndexedItem(2), 2);
            JobCancellationHandler retryOwner = BaseJob.resolveOwner(state);
            if (retryOwner == null || !job2.tryFinish(reqHolder, retryOwner, obj)) {
                job2.finish(job2.buildResult(reqHolder, obj));
            }
        }
    }
}
