package unnamed;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared worker pool behind Dispatchers.Default and Dispatchers.IO. corePoolSize workers stay;
 * while they are all busy, a task gets a new worker, up to maxPoolSize, so a blocking task never
 * holds up the others. Extra workers end after keepAliveNanos idle.
 */
public final class CoroutineScheduler {
    public final ThreadPoolExecutor executor;

    public CoroutineScheduler(int corePoolSize, int maxPoolSize, long keepAliveNanos, String schedulerName) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, schedulerName + "-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveNanos, TimeUnit.NANOSECONDS, new SynchronousQueue<>(), factory);
    }

    /** Runs block on a worker; mode is the caller's dispatch flag and does not change where. */
    public static void dispatch(CoroutineScheduler scheduler, Runnable block, int mode) {
        scheduler.executor.execute(block);
    }

    @Override
    public String toString() {
        return "CoroutineScheduler[" + this.executor + "]";
    }
}
