/*
 * Reading end of an HTTP/2 stream. buffer holds received bytes that read hands to callers, and the
 * stream object is the lock and wait/notify monitor shared with the code that fills it. read
 * blocks until bytes arrive, the stream finishes or an error is set, and returns flow-control
 * credit to the peer as bytes are consumed. close discards buffered bytes, wakes waiting readers
 * and credits the discarded count back to the connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Objects;
import java.util.TimeZone;

public final class PipeSource implements ByteSource {
    public final Http2Stream stream;
    public final long maxByteCount;
    public final ByteChunkBuffer pendingBuffer;
    public final ByteChunkBuffer buffer;
    public boolean closed;
    /**
     * Set when no more data will arrive; a finished source reports end of stream instead of
     * waiting.
     */
    public boolean finished;

    public PipeSource(Http2Stream stream, long j, boolean z) {
        this.stream = stream;
        this.maxByteCount = j;
        this.finished = z;
        this.pendingBuffer = new ByteChunkBuffer();
        this.buffer = new ByteChunkBuffer();
    }

    @Override
    public final Timeout timeout() {
        return this.stream.readTimeout;
    }

    @Override
    public final void close() {
        long j;
        Http2Stream http2Stream = this.stream;
        synchronized (http2Stream) {
            this.closed = true;
            ByteChunkBuffer buffer2 = this.buffer;
            // The discarded byte count is taken under the lock and credited after the lock is
            // released.
            j = buffer2.size;
            buffer2.clear();
            http2Stream.notifyAll();
        }
        if (j > 0) {
            Http2Stream owner = this.stream;
            TimeZone timeZone = HttpUtil.TIME_ZONE;
            owner.connection.updateFlowControl(j);
        }
        this.stream.cancelStreamIfNecessary();
    }

    @Override
    public final long read(long j, ByteChunkBuffer buffer2) {
        try {
            IOException iOException;
            long readCount;
            int retry;
            do {
                Http2Stream http2Stream = this.stream;
                synchronized (http2Stream) {
                    StreamSink streamSink = http2Stream.sink;
                    retry = 1;
                    int i = 1;
                    // The read timeout is entered only when the stream's sink is closed or
                    // finished.
                    if (!streamSink.closed && !streamSink.outFinished) {
                        i = 0;
                    }
                    AsyncTimeout timeout = http2Stream.readTimeout;
                    if (i != 0) {
                        timeout.enter();
                    }
                    try {
                        // An error is ignored once the source is finished, so buffered data can
                        // still be drained to the end.
                        if (http2Stream.errorCode() != null && !this.finished) {
                            iOException = http2Stream.errorException;
                            if (iOException == null) {
                                iOException = new StreamResetException(Objects.requireNonNull(http2Stream.errorCode()));
                            }
                        } else {
                            iOException = null;
                        }
                        if (this.closed) {
                            throw new IOException("stream closed");
                        }
                        ByteChunkBuffer readBuffer = this.buffer;
                        long size = readBuffer.size;
                        if (size > 0L) {
                            // At most 8192 bytes are read per call, further limited by the
                            // requested count and by what is buffered.
                            readCount = readBuffer.read(Math.min(j, Math.min(8192L, size)), buffer2);
                            WindowCounter.update(http2Stream.readBytes, readCount, 0L, 2);
                            long unacknowledged = http2Stream.readBytes.getUnacknowledged();
                            // A WINDOW_UPDATE goes out once unacknowledged bytes reach half the
                            // initial window; with a 65535 window the threshold is 32767. The sent
                            // amount is then recorded as acknowledged.
                            if (iOException == null
                                    && unacknowledged >= http2Stream.connection.localSettings.getInitialWindowSize() / 2) {
                                http2Stream.connection.writeWindowUpdate(http2Stream.id, unacknowledged);
                                WindowCounter.update(http2Stream.readBytes, 0L, unacknowledged, 1);
                            }
                            retry = 0;
                        } else if (!this.finished && iOException == null) {
                            try {
                                // Waits on the stream's monitor. retry stays 1, so the loop checks
                                // again after a notify.
                                http2Stream.wait();
                                readCount = -1L;
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw new InterruptedIOException();
                            }
                        } else {
                            readCount = -1L;
                            retry = 0;
                        }
                    } finally {
                        if (i != 0) {
                            timeout.exit();
                        }
                    }
                }
            } while (retry != 0);
            // Bytes read are returned even if an error was seen; the error is thrown only when
            // nothing was read.
            if (readCount != -1L) {
                return readCount;
            }
            if (iOException != null) {
                throw iOException;
            }
            return -1L;
        } catch (Throwable th) {
            // Checked exceptions pass out unchanged through rethrow, since read declares none.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
