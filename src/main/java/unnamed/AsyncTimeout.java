package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A state of 0 means idle, 1 scheduled and 2 timed out. Exit reports true only when state was 2.
 * All static fields are guarded by lock; head is set while the watchdog thread runs.
 */
public class AsyncTimeout extends Timeout {
    public static final long IDLE_TIMEOUT_MILLIS = 60000L;
    public static final long IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(60000L);

    public static AsyncTimeout head;
    public static final TimeoutRegistry queue = new TimeoutRegistry();
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    public int state;
    public long timeoutAt;
    public int index = -1;

    static {
        // The shared queue starts with room for eight entries.
        queue.data = new AsyncTimeout[8];
    }

    public void timedOut() {
    }

    public IOException newTimeoutException(IOException cause) {
        InterruptedIOException exception = new InterruptedIOException("timeout");
        if (cause != null) {
            exception.initCause(cause);
        }
        return exception;
    }

    public final void enter() {
        // Without a timeout or deadline nothing is scheduled, and state stays 0.
        if (this.timeoutNanos != 0 || this.hasDeadline) {
            ReentrantLock reentrantLock = lock;
            reentrantLock.lock();
            try {
                // A second enter before exit throws instead of scheduling twice.
                if (this.state != 0) {
                    throw new IllegalStateException("Unbalanced enter/exit");
                }
                this.state = 1;
                schedule(this);
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    public final boolean exit() {
        ReentrantLock reentrantLock = lock;
        reentrantLock.lock();
        try {
            int oldState = this.state;
            // The state is reset before the checks, so every exit leaves this idle.
            this.state = 0;
            if (oldState == 1) {
                queue.removeFromHeap(this);
                return false;
            }
            boolean z = oldState == 2;
            return z;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Queues node to time out after its timeout or at its deadline, whichever comes first, and
     * starts the watchdog thread if it is not running.
     */
    public static void schedule(AsyncTimeout node) {
        if (head == null) {
            head = new AsyncTimeout();
            new QueueDrainThread("Okio Watchdog").start();
        }
        long now = System.nanoTime();
        long timeoutNanos = node.timeoutNanos;
        if (timeoutNanos != 0 && node.hasDeadline) {
            node.timeoutAt = now + Math.min(timeoutNanos, node.deadlineNanoTime - now);
        } else if (timeoutNanos != 0) {
            node.timeoutAt = now + timeoutNanos;
        } else {
            node.timeoutAt = node.deadlineNanoTime;
        }
        queue.add(node);
        if (queue.first() == node) {
            // The new node is due first, so the watchdog must wake up earlier than planned.
            condition.signal();
        }
    }

    /**
     * Called by the watchdog with lock held. Returns the timeout that just fired, null when it
     * only waited, or head once the queue stayed empty for IDLE_TIMEOUT_MILLIS.
     */
    public static AsyncTimeout awaitTimeout() throws InterruptedException {
        AsyncTimeout node = queue.first();
        if (node == null) {
            long startNanos = System.nanoTime();
            condition.await(IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            return queue.first() == null && System.nanoTime() - startNanos >= IDLE_TIMEOUT_NANOS ? head : null;
        }
        long waitNanos = node.timeoutAt - System.nanoTime();
        if (waitNanos > 0) {
            condition.await(waitNanos, TimeUnit.NANOSECONDS);
            return null;
        }
        queue.removeFromHeap(node);
        node.state = 2;
        return node;
    }
}
