package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * A job: new or active, then cancelling and/or completing (waiting for its children), then
 * complete. State changes happen under this object's lock; handlers and other jobs are called
 * outside it. Each handler runs once: cancelling handlers when the job starts to cancel, the rest
 * when it completes.
 */
public class BaseJob extends AbstractContextElement implements TaskHandle {
    private static final Object INCOMPLETE = new Object();

    private final ArrayList<JobTask> nodes = new ArrayList<>();
    private final ActiveItem list = new ActiveItem();
    private boolean active;
    private boolean completing;
    private boolean finishing;
    private Throwable rootCause;
    private Object result = INCOMPLETE;
    private CancelHandle parentHandle;

    public BaseJob(boolean active) {
        super(ByteStrings.JOB_KEY);
        this.active = active;
    }

    /** Makes parent the parent of this job; a parent that is already done cancels or ignores it. */
    public final void initParentJob(TaskHandle parent) {
        if (parent == null) {
            return;
        }
        parent.start();
        CancelHandle handle = parent.attachChild(this);
        synchronized (this) {
            if (this.result == INCOMPLETE) {
                this.parentHandle = handle;
                return;
            }
        }
        handle.cancel();
    }

    public final CancelHandle getParentHandle() {
        synchronized (this) {
            return this.parentHandle;
        }
    }

    /** The final state, or ActiveState.INSTANCE while the job is not complete. */
    public final Object state() {
        synchronized (this) {
            return this.result != INCOMPLETE ? this.result : ActiveState.INSTANCE;
        }
    }

    @Override
    public final boolean start() {
        synchronized (this) {
            if (this.active || this.result != INCOMPLETE) {
                return false;
            }
            this.active = true;
            return true;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (this) {
            return this.active && this.rootCause == null && this.result == INCOMPLETE;
        }
    }

    @Override
    public final boolean isCompleted() {
        synchronized (this) {
            return this.result != INCOMPLETE;
        }
    }

    @Override
    public final boolean isCancelled() {
        synchronized (this) {
            return this.rootCause != null || this.result instanceof CompletedExceptionally;
        }
    }

    public String cancellationMessage() {
        return "Job was cancelled";
    }

    @Override
    public final CancellationException getCancellationException() {
        Throwable cause;
        synchronized (this) {
            if (this.result == INCOMPLETE) {
                if (this.rootCause == null) {
                    throw new IllegalStateException("Job is still new or active: " + this);
                }
                cause = this.rootCause;
            } else if (this.result instanceof CompletedExceptionally) {
                cause = ((CompletedExceptionally) this.result).exception;
            } else {
                return new JobCancellationException(getClass().getSimpleName() + " has completed normally", null, this);
            }
        }
        return cause instanceof CancellationException ? (CancellationException) cause : new JobCancellationException(cancellationMessage(), cause, this);
    }

    @Override
    public void cancel(CancellationException cause) {
        cancelInternal(cause != null ? cause : new JobCancellationException(cancellationMessage(), null, this));
    }

    public void cancelInternal(CancellationException cause) {
        cancelWithCause(cause);
    }

    /** The parent is cancelling: this job is cancelled with the parent's cause. */
    public final void cancelFromParent(BaseJob parent) {
        cancelWithCause(parent.getCancellationException());
    }

    /**
     * Starts cancelling with cause. A job without a body of its own (not a coroutine) also
     * completes here; a coroutine completes when its body ends. Returns false when already complete.
     */
    public final boolean cancelWithCause(Throwable cause) {
        boolean notify;
        boolean finishNow;
        synchronized (this) {
            if (this.result != INCOMPLETE) {
                return false;
            }
            notify = this.rootCause == null;
            if (notify) {
                this.rootCause = cause;
            }
            finishNow = !this.completing && (!this.active || !(this instanceof AbstractCoroutine));
        }
        if (notify) {
            notifyCancelling(cause);
        }
        if (finishNow) {
            synchronized (this) {
                // A failure the parent took may have cancelled and completed this job meanwhile.
                if (this.result != INCOMPLETE || this.completing || this.finishing) {
                    return true;
                }
                this.finishing = true;
            }
            Object state = tryResume(new CompletedExceptionally(cause, false));
            if (state != ContinuationHelpers.COMPLETING_WAITING_CHILDREN) {
                completeWith(state);
            }
        }
        return true;
    }

    private void notifyCancelling(Throwable cause) {
        ArrayList<JobTask> cancelling = new ArrayList<>();
        synchronized (this) {
            for (JobTask node : this.nodes) {
                if (node.isActive()) {
                    cancelling.add(node);
                }
            }
            // Child handles stay so the job can still wait for its children.
            for (JobTask node : cancelling) {
                if (!(node instanceof JobCancellationHandler)) {
                    this.nodes.remove(node);
                }
            }
        }
        if (!(cause instanceof CancellationException)) {
            CancelHandle parent = getParentHandle();
            if (parent != null) {
                parent.tryHandle(cause);
            }
        }
        completeCancel(cause);
        invokeAll(cancelling, cause);
    }

    /** Called once when the job starts cancelling, and with null when it completes without. */
    public void completeCancel(Throwable cause) {
    }

    /** Whether a failure of this job is taken care of when no parent takes it. */
    public boolean onCancellation(Throwable exception) {
        return false;
    }

    public boolean isOutermost() {
        return true;
    }

    public final boolean handlesException() {
        return isOutermost();
    }

    /**
     * Completes the job with proposed, or starts waiting for its children and returns
     * ContinuationHelpers.COMPLETING_WAITING_CHILDREN. Returns the final state when the job completed here.
     */
    public final Object tryResume(Object proposed) {
        boolean notify = false;
        Throwable cause = proposed instanceof CompletedExceptionally ? ((CompletedExceptionally) proposed).exception : null;
        JobCancellationHandler firstChild = null;
        synchronized (this) {
            if (this.result != INCOMPLETE || this.completing) {
                throw new IllegalStateException("Job " + this + " is already complete or completing, but is being completed with " + proposed);
            }
            this.completing = true;
            if (cause != null && this.rootCause == null) {
                this.rootCause = cause;
                notify = true;
            }
            for (JobTask node : this.nodes) {
                if (node instanceof JobCancellationHandler) {
                    firstChild = (JobCancellationHandler) node;
                    break;
                }
            }
        }
        if (notify) {
            notifyCancelling(cause);
        }
        RequestHolder holder = new RequestHolder(this.list);
        if (firstChild != null && tryFinish(holder, firstChild, proposed)) {
            return ContinuationHelpers.COMPLETING_WAITING_CHILDREN;
        }
        return buildResult(holder, proposed);
    }

    /** Waits for child or a later one; returns false when none is left to wait for. */
    public final boolean tryFinish(RequestHolder holder, JobCancellationHandler child, Object proposed) {
        JobCancellationHandler next = child;
        while (next != null) {
            if (next.childJob.addNode(new FailureHandler(this, holder, next, proposed), false) != null) {
                return true;
            }
            next = resolveOwner(next);
        }
        return false;
    }

    /** The first child handle of node's job, other than node, whose child is not complete. */
    public static JobCancellationHandler resolveOwner(JobCancellationHandler node) {
        BaseJob job = node.getJob();
        ArrayList<JobTask> snapshot;
        synchronized (job) {
            snapshot = new ArrayList<>(job.nodes);
        }
        for (JobTask candidate : snapshot) {
            if (candidate != node && candidate instanceof JobCancellationHandler
                    && !((JobCancellationHandler) candidate).childJob.isCompleted()) {
                return (JobCancellationHandler) candidate;
            }
        }
        return null;
    }

    /** Moves the job to its final state, tells the parent and the handlers, and returns it. */
    public final Object buildResult(RequestHolder holder, Object proposed) {
        Throwable cause = proposed instanceof CompletedExceptionally ? ((CompletedExceptionally) proposed).exception : null;
        Throwable root;
        synchronized (this) {
            root = this.rootCause;
        }
        // A failure of the body outranks the cancellation that ended it.
        Throwable finalException = cause != null && (root == null || root instanceof CancellationException) ? cause : root;
        Object finalState = finalException == null ? proposed
                : finalException == cause ? proposed : new CompletedExceptionally(finalException, false);
        if (finalException != null) {
            boolean handled = cancelParent(finalException) || onCancellation(finalException);
            if (handled) {
                CompletedExceptionally.HANDLED.set(finalState, 1);
            }
        }
        if (root == null) {
            completeCancel(null);
        }
        onResult(finalState);
        ArrayList<JobTask> remaining;
        CancelHandle parent;
        synchronized (this) {
            this.result = finalState;
            remaining = new ArrayList<>(this.nodes);
            this.nodes.clear();
            parent = this.parentHandle;
            this.parentHandle = null;
        }
        if (parent != null) {
            parent.cancel();
        }
        invokeAll(remaining, finalException);
        return finalState;
    }

    private boolean cancelParent(Throwable cause) {
        boolean isCancellation = cause instanceof CancellationException;
        CancelHandle parent = getParentHandle();
        if (parent == null) {
            return isCancellation;
        }
        return parent.tryHandle(cause) || isCancellation;
    }

    private void invokeAll(ArrayList<JobTask> handlers, Throwable cause) {
        AppException failure = null;
        for (JobTask node : handlers) {
            try {
                node.onFailure(cause);
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new AppException("Exception in completion handler " + node + " for " + this, th);
                } else {
                    failure.addSuppressed(th);
                }
            }
        }
        if (failure != null) {
            registerHandle(failure);
        }
    }

    /** Hook for the final state, called before the handlers run. */
    public void onResult(Object state) {
    }

    /** Hook after completion through tryResume. */
    public void completeWith(Object state) {
        finish(state);
    }

    /** Hook after the job completed once its children were done. */
    public void finish(Object state) {
    }

    /** A completion handler threw. */
    public void registerHandle(AppException exception) {
        throw exception;
    }

    /** Adds node; returns null when the job is complete (node then runs at once if asked). */
    public final Cancellable addNode(JobTask node, boolean invokeImmediately) {
        node.job = this;
        Throwable cause;
        synchronized (this) {
            if (this.result == INCOMPLETE) {
                if (this.rootCause == null || !node.isActive()) {
                    this.nodes.add(node);
                    return node;
                }
                // A cancelling handler on a job that is already cancelling runs at once. A child
                // handle also stays, so the job waits for that child.
                cause = this.rootCause;
                if (node instanceof JobCancellationHandler) {
                    this.nodes.add(node);
                }
                invokeImmediately = true;
            } else {
                cause = this.result instanceof CompletedExceptionally ? ((CompletedExceptionally) this.result).exception : null;
                node = invokeImmediately ? node : null;
            }
        }
        if (invokeImmediately && node != null) {
            node.onFailure(cause);
        }
        return node;
    }

    /** A copy of the attached nodes, in the order they were added. */
    public final ArrayList<JobTask> nodeSnapshot() {
        synchronized (this) {
            return new ArrayList<>(this.nodes);
        }
    }

    public final void removeTask(JobTask node) {
        synchronized (this) {
            this.nodes.remove(node);
        }
    }

    @Override
    public final CancelHandle attachChild(BaseJob child) {
        JobCancellationHandler handle = new JobCancellationHandler(child);
        addNode(handle, true);
        return handle;
    }

    @Override
    public final Cancellable invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Transformer handler) {
        JobTask node = onCancelling ? new OnceCancelHandler(handler) : new CompletionNode(handler);
        Cancellable added = addNode(node, invokeImmediately);
        return added != null ? added : node;
    }

    /** Suspends continuation until the job is complete; returns Unit when it already is. */
    @Override
    public final Object await(AbstractChildJob continuation) {
        Cancellable added = addNode(new CompletionNode(cause -> {
            continuation.accept(Unit.INSTANCE);
            return null;
        }), false);
        return added == null ? Unit.INSTANCE : CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    @Override
    public String toString() {
        String name;
        synchronized (this) {
            name = this.result != INCOMPLETE ? (this.result instanceof CompletedExceptionally ? "Cancelled" : "Completed")
                    : this.rootCause != null ? "Cancelling" : this.completing ? "Completing" : this.active ? "Active" : "New";
        }
        return nameString() + "{" + name + "}@" + LiveTranslatorUtils.hexIdentity(this);
    }

    /** The name toString starts with: the runtime class. */
    public String nameString() {
        return getClass().getSimpleName();
    }
}
