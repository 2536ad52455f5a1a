package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue of tasks that run one at a time on the queue's own thread, each after its delay. A
 * task's computeValue returns the delay in nanoseconds until it runs again, or -1 when it is done.
 * Scheduling a task that is already waiting keeps whichever time is earlier. After shutdown,
 * waiting cancelable tasks are dropped, and new cancelable tasks are ignored; a task that is not
 * cancelable is refused.
 */
public final class TaskQueue {
    private static final AtomicInteger NEXT_NAME = new AtomicInteger(10000);

    public final String name;
    private final ScheduledThreadPoolExecutor executor;
    private final HashMap<Metric, ScheduledFuture<?>> waiting = new HashMap<>();
    private boolean shutdown;

    public TaskQueue() {
        this.name = "Q" + NEXT_NAME.getAndIncrement();
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "TaskQueue " + this.name);
            thread.setDaemon(true);
            return thread;
        });
        // An idle queue gives its thread back.
        this.executor.setKeepAliveTime(60L, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);
        this.executor.setRemoveOnCancelPolicy(true);
    }

    public synchronized void schedule(Metric task, long delayNanos) {
        if (this.shutdown) {
            if (task.enabled) {
                return;
            }
            throw new RejectedExecutionException(this.name + " is shut down");
        }
        long executeAt = System.nanoTime() + delayNanos;
        ScheduledFuture<?> pending = this.waiting.get(task);
        if (pending != null) {
            if (task.timestamp - executeAt <= 0L) {
                return;
            }
            pending.cancel(false);
        }
        task.timestamp = executeAt;
        this.waiting.put(task, this.executor.schedule(() -> run(task, executeAt), delayNanos, TimeUnit.NANOSECONDS));
    }

    private void run(Metric task, long executeAt) {
        synchronized (this) {
            // A run replaced by a later schedule call is stale.
            if (task.timestamp != executeAt) {
                return;
            }
            this.waiting.remove(task);
        }
        long next = task.computeValue();
        if (next != -1L) {
            synchronized (this) {
                if (!this.shutdown) {
                    schedule(task, next);
                }
            }
        }
    }

    public synchronized void shutdown() {
        this.shutdown = true;
        for (Map.Entry<Metric, ScheduledFuture<?>> entry : new ArrayList<>(this.waiting.entrySet())) {
            if (entry.getKey().enabled) {
                entry.getValue().cancel(false);
                this.waiting.remove(entry.getKey());
            }
        }
        // Tasks that are not cancelable still run once; nothing new is taken.
        this.executor.shutdown();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
