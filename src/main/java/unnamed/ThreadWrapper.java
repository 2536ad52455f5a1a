package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * Returns the thread given at construction, unchanged.
 */
public final class ThreadWrapper extends ThreadOwner {

    public final Thread thread;

    public ThreadWrapper(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }

    // Tasks dispatched to this thread's loop, possibly from other threads.
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    /** Queues the task and wakes the loop's thread, which runs it in processNextEvent. */
    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        queue.add(block);
        if (Thread.currentThread() != thread) {
            LockSupport.unpark(thread);
        }
    }

    @Override
    public final long processNextEvent() {
        if (runNextUnconfined()) {
            return 0L;
        }
        Runnable task = queue.poll();
        if (task == null) {
            return Long.MAX_VALUE;
        }
        task.run();
        return 0L;
    }
}
