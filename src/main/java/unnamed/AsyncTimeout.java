package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A state of 0 means idle and 1 means scheduled. Exit reports true only when state was 2. All
 * static fields are guarded by lock.
 */
public class AsyncTimeout extends Timeout {
    public static final long IDLE_TIMEOUT_MILLIS = 60000L;
    public static final long IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(60000L);

    public static AsyncTimeout head;
    public static final HuffmanDecoder queue = new HuffmanDecoder();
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
        throw null;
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
                Base64Encoder.schedule(this);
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
}
