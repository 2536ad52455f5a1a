/*
 * Provides a single shared dispatcher whose work goes to one CoroutineScheduler built from
 * SchedulerConfig when the class loads. dispatch and dispatchOrRun both hand the block to that
 * scheduler and differ only in the integer mode passed along, while close always throws.
 */
package unnamed;

public final class DefaultDispatcher extends ClosableSource {
    public CoroutineScheduler scheduler;
    public static final DefaultDispatcher INSTANCE;

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        CoroutineScheduler.dispatch(this.scheduler, block, 6);
    }

    @Override
    public final void dispatchOrRun(CoroutineContext context, Runnable block) {
        CoroutineScheduler.dispatch(this.scheduler, block, 2);
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public final String toString() {
        return "Dispatchers.Default";
    }

    static {
        // The scheduler is created once in the static initializer, so every user of INSTANCE
        // shares the same pool sizes, keep-alive time and name.
        int coreSize = SchedulerConfig.CORE_POOL_SIZE;
        int maxSize = SchedulerConfig.MAX_POOL_SIZE;
        long keepAlive = SchedulerConfig.KEEP_ALIVE_TIME;
        String schedulerName = SchedulerConfig.SCHEDULER_NAME;
        DefaultDispatcher self = new DefaultDispatcher();
        self.scheduler = new CoroutineScheduler(coreSize, maxSize, keepAlive, schedulerName);
        INSTANCE = self;
    }
}
