package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * A continuation that is resumed at most once and is cancelled together with the job of its
 * context. The suspending side calls getResult; whichever of suspend and resume comes second
 * passes the result on to delegate. State changes are guarded by this object's lock.
 */
public final class CancellableCont implements Connector, IndexedConsumer {
    /** Handed out by tryResumeWithHandler when the resume went through. */
    public static final TaggedText RESUME_TOKEN = new TaggedText(2, "RESUME_TOKEN");
    private static final Object ACTIVE = new TaggedText(2, "Active");

    public final Connector delegate;
    public final CoroutineContext context;
    /** 0 = undecided, 1 = suspended, 2 = resumed before getResult. */
    private int decision;
    private Object state = ACTIVE;
    private boolean dispatched;
    private DispatchCallback onCancellation;
    private Node segment;
    private int segmentIndex;
    private Cancellable parentHandle;

    public CancellableCont(Connector delegate) {
        this.delegate = delegate;
        this.context = delegate.getContext();
    }

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }

    /**
     * Returns COROUTINE_SUSPENDED while no result is there yet; else the value, or throws the
     * failure. A job already cancelled makes the call throw its cancellation.
     */
    public Object getResult() {
        boolean suspend;
        synchronized (this) {
            suspend = this.decision == 0;
            if (suspend) {
                this.decision = 1;
            }
        }
        if (suspend) {
            installParentHandle();
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        Object current;
        DispatchCallback handler;
        synchronized (this) {
            current = this.state;
            handler = this.onCancellation;
        }
        if (current instanceof CompletedExceptionally) {
            throw sneakyThrow(((CompletedExceptionally) current).exception);
        }
        TaskHandle job = (TaskHandle) this.context.get(ByteStrings.JOB_KEY);
        if (job != null && !job.isActive()) {
            CancellationException cause = job.getCancellationException();
            // A value taken by tryResumeWithHandler is handed back through its handler.
            if (handler != null) {
                handler.invoke(cause, current, this.context);
            }
            throw cause;
        }
        return current;
    }

    private void installParentHandle() {
        TaskHandle job = (TaskHandle) this.context.get(ByteStrings.JOB_KEY);
        if (job == null) {
            return;
        }
        Cancellable handle = job.invokeOnCompletion(true, true, cause -> {
            cancel(job.getCancellationException());
            return null;
        });
        boolean done;
        synchronized (this) {
            done = this.state != ACTIVE;
            if (!done) {
                this.parentHandle = handle;
            }
        }
        if (done) {
            handle.cancel();
        }
    }

    /** The result to resume with: the value, or a CompletedExceptionally. */
    public Object takeState() {
        synchronized (this) {
            return this.state;
        }
    }

    public Throwable exceptionalResult(Object state) {
        return state instanceof CompletedExceptionally ? ((CompletedExceptionally) state).exception : null;
    }

    public Object successfulResult(Object state) {
        return state;
    }

    /**
     * Makes a continuation whose last use is over ready for another suspension. Returns false
     * when it was cancelled, which ends its reuse.
     */
    public boolean resetStateReusable() {
        synchronized (this) {
            if (!(this.state instanceof CompletedExceptionally)) {
                this.state = ACTIVE;
                this.decision = 0;
                this.dispatched = false;
                this.onCancellation = null;
                this.segment = null;
                return true;
            }
        }
        detachChild();
        return false;
    }

    /** Cancels with cause: resumes the caller with the failure unless already resumed. */
    public boolean cancel(Throwable cause) {
        Node cell;
        int index;
        synchronized (this) {
            if (this.state != ACTIVE) {
                return false;
            }
            this.state = new CompletedExceptionally(cause, false);
            cell = this.segment;
            index = this.segmentIndex;
        }
        if (cell != null) {
            cell.clearSlot(index, this.context);
        }
        detachChild();
        dispatchIfSuspended();
        return true;
    }

    /** Releases a continuation that will not be resumed: it stops following its job. */
    public void cancel() {
        detachChild();
    }

    /** On cancellation, the cell index of segment is cleared. */
    @Override
    public void accept(Node segment, int index) {
        synchronized (this) {
            this.segment = segment;
            this.segmentIndex = index;
        }
    }

    @Override
    public void accept(Object result) {
        resumeWith(result);
    }

    public void resumeWith(Object result) {
        Throwable failure = ErrorResult.extractThrowable(result);
        resume(failure != null ? new CompletedExceptionally(failure, false) : result, null);
    }

    /** Resumes with value; onCancellation is told when a cancellation wins instead. */
    public void resume(Object value, Transformer onCancellation) {
        synchronized (this) {
            if (this.state != ACTIVE) {
                if (this.state instanceof CompletedExceptionally) {
                    // Cancelled before: the value is dropped.
                    if (onCancellation != null) {
                        onCancellation.apply(((CompletedExceptionally) this.state).exception);
                    }
                    return;
                }
                throw new IllegalStateException("Already resumed, but proposed with update " + value);
            }
            this.state = value;
        }
        detachChild();
        dispatchIfSuspended();
    }

    /**
     * Takes value as the result without passing it on yet; returns RESUME_TOKEN, then
     * completeResume passes it on. Returns null when already resumed or cancelled.
     */
    public TaggedText tryResumeWithHandler(Unit value, DispatchCallback onCancellation) {
        synchronized (this) {
            if (this.state != ACTIVE) {
                return null;
            }
            this.state = value;
            this.onCancellation = onCancellation;
        }
        detachChild();
        return RESUME_TOKEN;
    }

    public void completeResume(Object token) {
        dispatchIfSuspended();
    }

    /** Resumes with Unit; on dispatcher's own thread the caller runs here without a dispatch. */
    public void resumeUndispatched(CoroutineDispatcher dispatcher) {
        synchronized (this) {
            if (this.state != ACTIVE) {
                return;
            }
            this.state = Unit.INSTANCE;
        }
        detachChild();
        Connector target = this.delegate;
        if (target instanceof DispatchedContinuation && ((DispatchedContinuation) target).dispatcher == dispatcher) {
            target = ((DispatchedContinuation) target).continuation;
        }
        dispatchIfSuspended(target);
    }

    public void detachChild() {
        Cancellable handle;
        synchronized (this) {
            handle = this.parentHandle;
            this.parentHandle = null;
        }
        if (handle != null) {
            handle.cancel();
        }
    }

    private void dispatchIfSuspended() {
        dispatchIfSuspended(this.delegate);
    }

    private void dispatchIfSuspended(Connector target) {
        Object result;
        synchronized (this) {
            if (this.decision == 0) {
                // getResult has not run yet and will return the result itself.
                this.decision = 2;
                return;
            }
            if (this.dispatched) {
                return;
            }
            this.dispatched = true;
            result = this.state;
        }
        target.accept(result instanceof CompletedExceptionally ? new Failure(((CompletedExceptionally) result).exception) : result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public String toString() {
        Object current;
        synchronized (this) {
            current = this.state;
        }
        return "CancellableContinuation(" + this.delegate + "){" + (current == ACTIVE ? "Active" : current instanceof CompletedExceptionally ? "Cancelled" : "Completed") + "}@" + LiveTranslatorUtils.hexIdentity(this);
    }
}
