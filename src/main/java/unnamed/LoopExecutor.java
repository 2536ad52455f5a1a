package unnamed;

import java.util.ArrayDeque;

/**
 * The event loop of one thread. useCount counts users: each plain user adds 1 and each
 * unconfined user adds 1 << 32. Tasks queued while unconfined code runs wait in unconfinedQueue
 * and are run one at a time by runNextUnconfined.
 */
public abstract class LoopExecutor extends CoroutineDispatcher {
    public long useCount;
    public boolean shared;
    public ArrayDeque<Runnable> unconfinedQueue;

    private static long delta(boolean unconfined) {
        return unconfined ? 4294967296L : 1L;
    }

    /** Runs one pending event and returns how long the caller may wait for the next one. */
    public long processNextEvent() {
        return runNextUnconfined() ? 0L : Long.MAX_VALUE;
    }

    public final boolean runNextUnconfined() {
        ArrayDeque<Runnable> queue = this.unconfinedQueue;
        if (queue == null) {
            return false;
        }
        Runnable task = queue.pollFirst();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public final void queueTask(Runnable task) {
        ArrayDeque<Runnable> queue = this.unconfinedQueue;
        if (queue == null) {
            queue = new ArrayDeque<>();
            this.unconfinedQueue = queue;
        }
        queue.addLast(task);
    }

    public final void incrementUseCount(boolean unconfined) {
        this.useCount += delta(unconfined);
        if (!unconfined) {
            this.shared = true;
        }
    }

    public final void decrementUseCount(boolean unconfined) {
        long count = this.useCount - delta(unconfined);
        this.useCount = count;
        // The last user of a loop that was shared shuts it down.
        if (count <= 0 && this.shared) {
            shutdown();
        }
    }

    /** Called when the last user leaves a shared loop; a loop with resources releases them here. */
    public void shutdown() {
    }
}
