package unnamed;

/**
 * Runs tasks from its LimitedDispatcher one after another until takeNextTask returns null.
 */
public final class TaskRunner implements Runnable {
    public Runnable task;
    public final LimitedDispatcher owner;

    @Override
    public final void run() {
        try {
            int coroutineId = 0;
            while (true) {
                try {
                    this.task.run();
                } catch (Throwable th) {
                    // A throwing task is reported rather than rethrown, so the loop moves on to
                    // the next task.
                    ResultHelper.handleCoroutineException(EmptyContext.INSTANCE, th);
                }
                Runnable nextTask = this.owner.takeNextTask();
                if (nextTask != null) {
                    this.task = nextTask;
                    coroutineId++;
                    // After 16 tasks in a row, yield the worker back to the underlying dispatcher
                    if (coroutineId >= 16) {
                        LimitedDispatcher dispatcher = this.owner;
                        // Re-dispatching ends this run. If no dispatch is needed, the count keeps
                        // growing and this check repeats after every later task.
                        if (TranslationRouteUtils.isDispatchNeeded(dispatcher.dispatcher, dispatcher)) {
                            LimitedDispatcher dispatcher2 = this.owner;
                            TranslationRouteUtils.dispatchSafely(dispatcher2.dispatcher, dispatcher2, this);
                            return;
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Throwable failure) {
            // Reached only by an exception thrown outside a task, such as from takeNextTask or the
            // re-dispatch. runningWorkers is decremented under the lock before the exception is
            // rethrown.
            LimitedDispatcher innerDispatcher = this.owner;
            synchronized (innerDispatcher.lock) {
                LimitedDispatcher.runningWorkersUpdater.decrementAndGet(innerDispatcher);
            }
            throw failure;
        }
    }

    public TaskRunner(LimitedDispatcher condition, Runnable task) {
        this.owner = condition;
        this.task = task;
    }
}
