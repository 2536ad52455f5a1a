package unnamed;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Idle HTTP/1.1 connections kept for reuse: at most maxIdle of them, each for at most keepAlive.
 * A connection leaves the pool when a call takes it, when it expires, or on evictAll.
 */
public final class ConnectionPool {
    public final int maxIdle;
    public final long keepAliveNanos;
    public final ArrayDeque<Exchange> connections = new ArrayDeque<>();
    public final Owner runner;
    /** Closes expired idle connections while any are kept; put schedules it. */
    public final CleanupTask cleanupTask = new CleanupTask();
    public TaskQueue cleanupQueue;

    public ConnectionPool(int maxIdle, long keepAlive, TimeUnit unit) {
        this(Owner.SHARED, maxIdle, keepAlive, unit);
    }

    public ConnectionPool(Owner runner, long keepAlive, TimeUnit unit) {
        this(runner, 5, keepAlive, unit);
    }

    public ConnectionPool(Owner runner, int maxIdle, long keepAlive, TimeUnit unit) {
        this.runner = runner;
        this.maxIdle = maxIdle;
        this.keepAliveNanos = unit.toNanos(keepAlive);
    }

    public ConnectionPool() {
        this(5, 5L, TimeUnit.MINUTES);
    }

    /** Keeps an exchange whose response was read to its end, closing the oldest beyond maxIdle. */
    public final synchronized void put(Exchange exchange) {
        exchange.idleAtNanos = System.nanoTime();
        connections.addLast(exchange);
        cleanup(exchange.idleAtNanos);
        if (cleanupQueue == null) {
            cleanupQueue = runner.newQueue();
        }
        cleanupTask.canceled = false;
        cleanupQueue.schedule(cleanupTask, keepAliveNanos);
    }

    /** Takes an idle connection to the URL's scheme, host and port, or returns null. */
    public final synchronized Exchange get(BodyListener url) {
        cleanup(System.nanoTime());
        Iterator<Exchange> iterator = connections.descendingIterator();
        while (iterator.hasNext()) {
            Exchange exchange = iterator.next();
            BodyListener target = exchange.url;
            if (target.scheme.equals(url.scheme) && target.host.equals(url.host) && target.port == url.port) {
                iterator.remove();
                if (isHealthy(exchange)) {
                    return exchange;
                }
                exchange.cancel();
            }
        }
        return null;
    }

    /** False once the server has closed the connection or sent bytes nobody asked for. */
    public static boolean isHealthy(Exchange exchange) {
        java.net.Socket socket = exchange.socket;
        if (socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()) {
            return false;
        }
        try {
            int readTimeout = socket.getSoTimeout();
            try {
                socket.setSoTimeout(1);
                if (exchange.source.buffer.size == 0L) {
                    exchange.source.exhausted();
                }
                // The read returned without timing out: either bytes arrived or the stream ended.
                return false;
            } finally {
                socket.setSoTimeout(readTimeout);
            }
        } catch (Exception e) {
            // A read that times out means nothing is waiting and the connection is still open.
            return e instanceof java.net.SocketTimeoutException;
        }
    }

    public final synchronized void evictAll() {
        for (Exchange exchange : connections) {
            exchange.cancel();
        }
        connections.clear();
    }

    public final synchronized void cleanup(long now) {
        Iterator<Exchange> iterator = connections.iterator();
        while (iterator.hasNext()) {
            Exchange exchange = iterator.next();
            if (now - exchange.idleAtNanos >= keepAliveNanos || connections.size() > maxIdle) {
                iterator.remove();
                exchange.cancel();
            }
        }
    }

    public final class CleanupTask extends Metric {
        public volatile boolean canceled;

        public CleanupTask() {
            super(AppConfig.clientName + " ConnectionPool", true);
        }

        /** Runs again after keepAlive while connections are kept. */
        @Override
        public long computeValue() {
            synchronized (ConnectionPool.this) {
                if (canceled) {
                    return -1L;
                }
                cleanup(System.nanoTime());
                return connections.isEmpty() ? -1L : keepAliveNanos;
            }
        }

        public void cancel() {
            canceled = true;
        }
    }
}
