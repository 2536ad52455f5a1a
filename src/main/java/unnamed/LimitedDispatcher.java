/*
 * Runs tasks on a wrapped dispatcher with no more than parallelism workers at once. dispatch and
 * dispatchOrRun queue the task and, if a slot is free, claim it under lock and hand a TaskRunner
 * to the wrapped dispatcher; the runningWorkers counter is the state they share. takeNextTask
 * releases a slot when the queue looks empty, then re-checks under the same lock and takes the
 * slot back if tasks remain. Delay calls go to the wrapped dispatcher if it is a Delayer,
 * otherwise to DefaultDelayer.INSTANCE.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class LimitedDispatcher extends CoroutineDispatcher implements Delayer {
    // The field name is looked up reflectively by the updater.
    public static final AtomicIntegerFieldUpdater runningWorkersUpdater = AtomicIntegerFieldUpdater.newUpdater(LimitedDispatcher.class, "runningWorkers$volatile");
    public final Delayer delegate;
    public final CoroutineDispatcher dispatcher;
    public final Object lock;
    public final int parallelism;
    public final LockFreeTaskQueue queue;
    /**
     * Number of claimed worker slots; changed only through runningWorkersUpdater, and under lock
     * wherever the code checks it against parallelism.
     */
    private volatile int runningWorkers$volatile;

    public LimitedDispatcher(CoroutineDispatcher coroutineDispatcher, int parallelism) {
        Delayer delayer = coroutineDispatcher instanceof Delayer ? (Delayer) coroutineDispatcher : null;
        this.delegate = delayer == null ? DefaultDelayer.INSTANCE : delayer;
        this.dispatcher = coroutineDispatcher;
        this.parallelism = parallelism;
        this.queue = new LockFreeTaskQueue();
        this.lock = new Object();
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        this.queue.addLast(runnable);
        AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = runningWorkersUpdater;
        // The unlocked read is only a quick filter; tryAcquireWorker makes the binding check.
        if (atomicIntegerFieldUpdater.get(this) < this.parallelism && tryAcquireWorker()) {
            Runnable takeNextTask = takeNextTask();
            // Null means another worker drained the queue; takeNextTask has already released this
            // slot.
            if (takeNextTask == null) {
                return;
            }
            try {
                TaskRunner taskRunner = new TaskRunner(this, takeNextTask);
                // The slot is already counted; if the hand-off throws, the catch returns it.
                TranslationRouteUtils.dispatchSafely(this.dispatcher, this, taskRunner);
            } catch (Throwable th) {
                // Undoes the increment so a failed hand-off does not keep a slot in use forever.
                atomicIntegerFieldUpdater.decrementAndGet(this);
                throw th;
            }
        }
    }

    /**
     * Same flow as dispatch, but the hand-off uses the wrapped dispatcher's dispatchOrRun instead
     * of TranslationRouteUtils.dispatchSafely.
     */
    @Override
    public final void dispatchOrRun(CoroutineContext coroutineContext, Runnable runnable) {
        this.queue.addLast(runnable);
        AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = runningWorkersUpdater;
        if (atomicIntegerFieldUpdater.get(this) < this.parallelism && tryAcquireWorker()) {
            Runnable takeNextTask = takeNextTask();
            if (takeNextTask == null) {
                return;
            }
            try {
                TaskRunner taskRunner = new TaskRunner(this, takeNextTask);
                this.dispatcher.dispatchOrRun(this, taskRunner);
            } catch (Throwable th) {
                atomicIntegerFieldUpdater.decrementAndGet(this);
                throw th;
            }
        }
    }

    /**
     * The caller must hold a slot. When the queue is empty, the slot is released; if a task
     * arrived before the lock was taken, the slot is reclaimed and the loop tries again.
     */
    public final Runnable takeNextTask() {
        while (true) {
            Runnable runnable = (Runnable) this.queue.removeFirstOrNull();
            if (runnable != null) {
                return runnable;
            }
            synchronized (this.lock) {
                AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = runningWorkersUpdater;
                atomicIntegerFieldUpdater.decrementAndGet(this);
                if (this.queue.size() == 0) {
                    return null;
                }
                atomicIntegerFieldUpdater.incrementAndGet(this);
            }
        }
    }

    /**
     * Check and increment happen under one lock: with parallelism 2 and one running worker, the
     * first caller raises the count to 2 and returns true, and a second caller sees 2 and returns
     * false.
     */
    public final boolean tryAcquireWorker() {
        synchronized (this.lock) {
            AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = runningWorkersUpdater;
            if (atomicIntegerFieldUpdater.get(this) < this.parallelism) {
                atomicIntegerFieldUpdater.incrementAndGet(this);
                return true;
            }
            return false;
        }
    }

    /**
     * Delay scheduling is passed to the delegate chosen in the constructor and is not limited by
     * parallelism.
     */
    @Override
    public final Cancellable scheduleAfter(long timeMillis, TimeoutCoroutine timeoutCoroutine, CoroutineContext coroutineContext) {
        return this.delegate.scheduleAfter(timeMillis, timeoutCoroutine, coroutineContext);
    }

    @Override
    public final void resumeAt(long timeMillis, CancellableCont cancellableCont) {
        this.delegate.resumeAt(timeMillis, cancellableCont);
    }

    @Override
    public final String toString() {
        return this.dispatcher + ".limitedParallelism(" + this.parallelism + ")";
    }
}
