package unnamed;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Runs delays for dispatchers that can't time them themselves, on one daemon thread. Delays fire
 * in the order of their due time, equal times in the order they were scheduled.
 */
public final class DefaultDelayer implements Delayer {
    public static final DefaultDelayer INSTANCE = new DefaultDelayer();

    private final ScheduledThreadPoolExecutor executor;

    private DefaultDelayer() {
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "kotlinx.coroutines.DefaultExecutor");
            thread.setDaemon(true);
            return thread;
        });
        this.executor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void resumeAt(long timeMillis, CancellableCont continuation) {
        this.executor.schedule(() -> continuation.resumeWith(Unit.INSTANCE), Math.max(0L, timeMillis), TimeUnit.MILLISECONDS);
    }

    @Override
    public Cancellable scheduleAfter(long timeMillis, TimeoutCoroutine block, CoroutineContext context) {
        DelayedTask task = new DelayedTask(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeMillis)), block);
        ScheduledFuture<?> future = this.executor.schedule(task, Math.max(0L, timeMillis), TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public String toString() {
        return "DefaultExecutor";
    }
}
