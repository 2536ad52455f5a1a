package unnamed;

/**
 * A continuation bound to the dispatcher of its context: a result is handed to the dispatcher,
 * which resumes continuation on its own thread, unless the dispatcher says no dispatch is needed.
 */
public final class DispatchedContinuation implements Connector, Runnable {
    public final CoroutineDispatcher dispatcher;
    public final Connector continuation;
    /** The cancellable continuation made for this one, detached when the frame is released. */
    public CancellableCont cancellable;
    /** The thread-context elements of the context, counted once. */
    public final Object countOrElement;
    /** The result waiting for the dispatcher to run this. */
    public Object state;
    /** 1 resumes with the job's cancellation instead when the job was cancelled meanwhile. */
    public int resumeMode;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, Connector continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.countOrElement = continuation.getContext().fold(0, new CombiningFunction(7));
    }

    /** The cancellable continuation kept for reuse by this one, if any. */
    public CancellableCont claimReusable() {
        synchronized (this) {
            return this.cancellable;
        }
    }

    @Override
    public CoroutineContext getContext() {
        return this.continuation.getContext();
    }

    @Override
    public void accept(Object result) {
        CoroutineContext context = this.continuation.getContext();
        if (this.dispatcher.isDispatchNeeded(context)) {
            synchronized (this) {
                this.state = result;
                this.resumeMode = 1;
            }
            this.dispatcher.dispatch(context, this);
        } else {
            this.continuation.accept(result);
        }
    }

    @Override
    public void run() {
        Object result;
        int mode;
        synchronized (this) {
            result = this.state;
            mode = this.resumeMode;
            this.state = null;
        }
        if (mode == 1) {
            TaskHandle job = (TaskHandle) this.continuation.getContext().get(ByteStrings.JOB_KEY);
            if (job != null && !job.isActive()) {
                result = new Failure(job.getCancellationException());
            }
        }
        this.continuation.accept(result);
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + this.continuation + "]";
    }
}
