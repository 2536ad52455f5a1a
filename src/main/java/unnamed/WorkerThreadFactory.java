package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the background threads of the translation sessions (kind 0 the hosted session scheduler,
 * kind 1 a serial task executor) and makes them daemons, so they never keep the process alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable task) {
        Thread thread = new Thread(task, (kind == 0 ? "hosted-session-" : "serial-task-") + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
