/*
 * Loops under the shared AsyncTimeout lock, waiting for the next expired entry and then calling
 * its timedOut after releasing the lock.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/** Watchdog thread that fires timed-out entries until the queue runs empty. */
public final class QueueDrainThread extends Thread {
  public QueueDrainThread(String name) {
    super(name);
  }

  @Override public void run() {
    for (;;) {
      try {
        TimeoutRegistry pool = AsyncTimeout.queue;
        ReentrantLock cond = AsyncTimeout.lock;
        AsyncTimeout timedOut;
        cond.lock();
        try {
          timedOut = AsyncTimeout.awaitTimeout();
          // When awaitTimeout returns the head sentinel, head is cleared before the thread exits.
          if (timedOut == AsyncTimeout.head) {
            AsyncTimeout.head = null;
            return;
          }
        } finally {
          cond.unlock();
        }

        // A null result just loops again, and interrupts are swallowed so the wait resumes.
        if (timedOut != null) timedOut.timedOut();
      } catch (InterruptedException ignored) {
      }
    }
  }
}
