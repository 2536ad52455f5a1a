/*
 * Reads bytes from a Socket's input stream into chunks of a ByteChunkBuffer and shuts the input
 * side down on close. Each blocking read or close runs between socketTimeout.enter and exit, and a
 * deadline that has passed becomes a timeout exception. close shares holder.state with whatever
 * else closes the socket. It sets bit 2 and closes the whole socket only when bit 1 is also set,
 * so the second side to close frees it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public final class SocketSource
        implements ByteSource {
    public final InputStream input;
    public final EglSurfaceSlot holder;
    public final SocketTimeout socketTimeout;

    /**
     * holder.socket must be a Socket and holder.state an AtomicInteger of close bits.
     */
    public SocketSource(EglSurfaceSlot holder) throws IOException {
        this.holder = holder;
        Socket socket = (Socket)holder.socket;
        this.input = socket.getInputStream();
        this.socketTimeout = new SocketTimeout(socket);
    }

    @Override
    public Timeout timeout() {
        return this.socketTimeout;
    }

    @Override
    public long read(long byteCount, ByteChunkBuffer sink) {
        try {
            SocketTimeout socketTimeout = this.socketTimeout;
            // Fails before touching the buffer if the deadline has already passed.
            socketTimeout.throwIfReached();
            ByteChunk chunk = sink.writableChunk(1);
            // Caps the read at byteCount and at 8192 minus chunk.end; for example, byteCount 10000
            // with chunk.end 1000 gives 7192.
            long limit = Math.min(byteCount, 8192 - chunk.end);
            int read;
            try {
                int count = (int)limit;
                socketTimeout.enter();
                try {
                    try {
                        read = this.input.read(chunk.buffer, chunk.end, count);
                    } catch (IOException e) {
                        // If exit reports that the deadline passed, the IOException becomes the
                        // cause of a timeout exception; otherwise it is rethrown as is.
                        throw socketTimeout.exit() ? socketTimeout.newTimeoutException(e) : e;
                    }
                } catch (Throwable e) {
                    // Every failure path calls exit before rethrowing.
                    socketTimeout.exit();
                    throw e;
                }
                // A read that returned but ran past the deadline still counts as a timeout.
                if (socketTimeout.exit()) {
                    throw socketTimeout.newTimeoutException(null);
                }
            } catch (AssertionError e) {
                // AssertionErrors that SocketErrors.isSocketError recognises are rethrown as
                // IOException; all others propagate unchanged.
                if (SocketErrors.isSocketError(e)) {
                    throw new IOException(e);
                }
                throw e;
            }
            if (read == -1) {
                // Release the chunk again if nothing was written into it.
                if (chunk.start == chunk.end) {
                    sink.head = chunk.unlink();
                    BufferPool.recycle(chunk);
                }
                // End of stream returns -1 whether or not the chunk was released.
                return -1L;
            }
            // The chunk end and sink.size both grow by the bytes read, keeping the buffer's total
            // in step.
            chunk.end += read;
            sink.size += (long)read;
            return read;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void close() {
        try {
            EglSurfaceSlot holder = this.holder;
            SocketTimeout socketTimeout = this.socketTimeout;
            socketTimeout.enter();
            alreadyClosing: {
                inputAlreadyShut: {
                    try {
                        try {
                            AtomicInteger closeState = (AtomicInteger)holder.state;
                            Socket socket = (Socket)holder.socket;
                            while (true) {
                                // State 0 gives next 2 and shuts only the input. State 1 gives
                                // next 3 and closes the socket. State 2 or 3 gives next 0 and does
                                // nothing.
                                int state = closeState.get();
                                int next;
                                if ((state & 2) != 0) {
                                    next = 0;
                                } else {
                                    next = state | 2;
                                    // A lost compareAndSet race rereads the state and tries again.
                                    if (!closeState.compareAndSet(state, next)) {
                                        continue;
                                    }
                                }
                                if (next != 0) {
                                    // Both directions shut: close the whole socket.
                                    if (next != 3) {
                                        // Shuts the input only while the socket is open and its
                                        // input is not yet shut; otherwise the later timeout check
                                        // is skipped.
                                        if (!socket.isClosed() && !socket.isInputShutdown()) {
                                            try {
                                                socket.shutdownInput();
                                                break;
                                            } catch (UnsupportedOperationException e) {
                                                // A socket that cannot shut its input alone falls
                                                // back to closing the input stream.
                                                this.input.close();
                                                break;
                                            }
                                        }
                                        break inputAlreadyShut;
                                    }
                                    socket.close();
                                    break;
                                }
                                break alreadyClosing;
                            }
                        } catch (IOException e) {
                            throw socketTimeout.exit() ? socketTimeout.newTimeoutException(e) : e;
                        }
                    } catch (Throwable e) {
                        socketTimeout.exit();
                        throw e;
                    }
                    // As in read, a close that ran past the deadline throws a timeout exception.
                    if (socketTimeout.exit()) {
                        throw socketTimeout.newTimeoutException(null);
                    }
                    return;
                }
                socketTimeout.exit();
                return;
            }
            // The source was already closed, so this only exits the timeout.
            socketTimeout.exit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "source(" + (Socket)this.holder.socket + ")";
    }

    /**
     * The unchecked cast lets read and close throw checked exceptions without declaring them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
