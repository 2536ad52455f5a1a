/*
 * Runs tasks one at a time on a single worker thread with at most 512 queued. AbortPolicy makes a
 * submit to a full queue throw RejectedExecutionException. close() interrupts running work and
 * resets both counters.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SerialTaskExecutor implements AutoCloseable {
    public boolean closed;
    public int pendingCount;
    public int pendingBytes;
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(512), new WorkerThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());

    @Override public synchronized void close() { closed = true; executor.shutdownNow(); pendingCount = 0; pendingBytes = 0; }
}
