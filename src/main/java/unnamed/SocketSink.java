/*
 * Writes bytes from a chunked buffer to a socket's output stream, wrapping each blocking write,
 * flush and close in an async timeout. Each operation enters the timeout, makes the stream call,
 * then exits; if exit reports that the deadline passed, the failure becomes a timeout exception.
 * Checked exceptions are rethrown unchanged through sneakyThrow, because the Sink methods declare
 * none. Close shares an atomic state with the connection: it sets bit 1 and closes the whole
 * socket only when the value becomes 3.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public final class SocketSink implements Sink {
    public final EglSurfaceSlot connection;
    public final OutputStream outputStream;
    public final SocketTimeout socketTimeout;

    public SocketSink(EglSurfaceSlot eglSurfaceSlot) throws IOException {
        this.connection = eglSurfaceSlot;
        Socket socket = (Socket) eglSurfaceSlot.socket;
        OutputStream outputStream = socket.getOutputStream();
        this.outputStream = outputStream;
        this.socketTimeout = new SocketTimeout(socket);
    }

    @Override // unnamed.Sink
    public Timeout timeout() {
        return this.socketTimeout;
    }

    @Override // unnamed.Sink
    public void write2(long byteCount, ByteChunkBuffer source) {
        try {
            // The byte count is checked against the buffer's size before anything is written.
            Preconditions.checkOffsetAndCount(source.size, 0L, byteCount);
            long remaining = byteCount;
            while (remaining > 0) {
                // The deadline is checked again before each chunk, not only once per call.
                this.socketTimeout.throwIfReached();
                ByteChunk byteChunk = source.head;
                // Each write is capped at the head chunk's readable bytes; with 10000 bytes
                // remaining and a head spanning 0 to 8192, this pass writes 8192 and the next pass
                // starts with 1808 remaining.
                int count = (int) Math.min(remaining, byteChunk.end - byteChunk.start);
                AsyncTimeout asyncTimeout = this.socketTimeout;
                asyncTimeout.enter();
                try {
                    try {
                        this.outputStream.write(byteChunk.buffer, byteChunk.start, count);
                    } catch (IOException e) {
                        // An IOException raised after the deadline becomes a timeout exception
                        // with the IOException as its cause; otherwise the original is rethrown.
                        throw asyncTimeout.exit() ? asyncTimeout.newTimeoutException(e) : e;
                    }
                } catch (Throwable e) {
                    asyncTimeout.exit();
                    throw e;
                }
                // A write that finished but took past the deadline still fails with a timeout
                // exception.
                if (asyncTimeout.exit()) {
                    throw asyncTimeout.newTimeoutException(null);
                }
                long written = count;
                remaining -= written;
                // The buffer's size and the chunk's start move forward only after a successful
                // write, so a failed write leaves the failed chunk's bytes in the buffer.
                source.size -= written;
                int i = byteChunk.start + count;
                byteChunk.start = i;
                if (i == byteChunk.end) {
                    // A fully consumed chunk is unlinked from the head and returned to the pool.
                    source.head = byteChunk.unlink();
                    BufferPool.recycle(byteChunk);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // unnamed.Sink, java.io.Flushable
    public void flush() {
        try {
            AsyncTimeout asyncTimeout = this.socketTimeout;
            asyncTimeout.enter();
            try {
                try {
                    this.outputStream.flush();
                } catch (IOException e) {
                    throw asyncTimeout.exit() ? asyncTimeout.newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                asyncTimeout.exit();
                throw e;
            }
            // As with write, a flush that finished after the deadline still raises a timeout
            // exception.
            if (asyncTimeout.exit()) {
                throw asyncTimeout.newTimeoutException(null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // unnamed.Sink, java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        try {
            OutputStream outputStream = this.outputStream;
            EglSurfaceSlot eglSurfaceSlot = this.connection;
            SocketTimeout socketTimeout = this.socketTimeout;
            socketTimeout.enter();
            boolean throwOnTimeout = false;
            try {
                try {
                    AtomicInteger atomicInteger = (AtomicInteger) eglSurfaceSlot.state;
                    Socket socket = (Socket) eglSurfaceSlot.socket;
                    // Bit 1 marks the output side as closed; 0 means it already was.
                    int i;
                    // A compare-and-set loop retries if another thread changes the state between
                    // the read and the set. State 0 becomes 1, so only the output side shuts down;
                    // state 2 becomes 3, so the whole socket closes; if bit 1 is already set, i
                    // stays 0 and nothing is done.
                    while (true) {
                        int current = atomicInteger.get();
                        if ((current & 1) != 0) {
                            i = 0;
                            break;
                        }
                        i = current | 1;
                        if (atomicInteger.compareAndSet(current, i)) {
                            break;
                        }
                    }
                    if (i != 0) {
                        if (i == 3) {
                            socket.close();
                            throwOnTimeout = true;
                        } else if (!socket.isClosed() && !socket.isOutputShutdown()) {
                            outputStream.flush();
                            try {
                                socket.shutdownOutput();
                            } catch (UnsupportedOperationException unused) {
                                outputStream.close();
                            }
                            throwOnTimeout = true;
                        }
                    }
                } catch (IOException e) {
                    throw socketTimeout.exit() ? socketTimeout.newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                socketTimeout.exit();
                throw e;
            }
            // A timeout is raised only when this call actually did closing work.
            if (socketTimeout.exit() && throwOnTimeout) {
                throw socketTimeout.newTimeoutException(null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public String toString() {
        return "sink(" + ((Socket) this.connection.socket) + ")";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
