/*
 * Buffers bytes for an HTTP/2 stream and sends them in data writes sized by the stream's
 * flow-control window. write2 sends whenever 16384 or more bytes are buffered; flush sends all and
 * flushes the connection after each write; close sends the rest with the end-of-stream flag. The
 * stream object is the lock for window counts, the closed flag and wakeups.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.TimeZone;

public final class StreamSink implements Sink {
    public final Http2Stream stream;
    public final boolean outFinished;
    public final ByteChunkBuffer buffer;
    public boolean closed;

    public StreamSink(Http2Stream stream, boolean outFinished) {
        this.stream = stream;
        this.outFinished = outFinished;
        this.buffer = new ByteChunkBuffer();
    }

    @Override
    public final void write2(long byteCount, ByteChunkBuffer source) {
        TimeZone zone;
        zone = HttpUtil.defaultTimeZone;
        ByteChunkBuffer buffer = this.buffer;
        buffer.write2(byteCount, source);
        // A tail under 16384 bytes stays buffered until flush or close.
        while (buffer.size >= 16384) {
            writeFrames(false);
        }
    }

    @Override
    public final void flush() {
        Http2Stream stream;
        stream = this.stream;
        TimeZone zone;
        zone = HttpUtil.defaultTimeZone;
        synchronized (stream) {
            stream.awaitWindow();
        }
        while (this.buffer.size > 0) {
            writeFrames(false);
            this.stream.connection.out.flush();
        }
    }

    @Override
    public final Timeout timeout() {
        Timeout timeout;
        timeout = this.stream.writeTimeout;
        return timeout;
    }

    public final void writeFrames(boolean endStream) {
        long min = 0;
        boolean lastFrame = false;
        try {
            Http2Stream stream = this.stream;
            synchronized (stream) {
                stream.writeTimeout.enter();
                try {
                    // Waiting stops when the window opens, the stream is finished or has an error,
                    // or the sink closes; wait releases the lock so window updates can notify, and
                    // the write timeout bounds it.
                    while (stream.bytesSent >= stream.windowSize && !outFinished && !this.closed && stream.errorCode() == null) {
                        try {
                            stream.wait();
                        } catch (InterruptedException interrupted) {
                            // The interrupt flag is restored before it is reported as an
                            // InterruptedIOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                } finally {
                    stream.writeTimeout.exit();
                }
                stream.awaitWindow();
                // For example, a window of 65535 with 60000 sent and 10000 buffered sends 5535
                // bytes.
                min = Math.min(stream.windowSize - stream.bytesSent, this.buffer.size);
                stream.bytesSent = stream.bytesSent + min;
                // End of stream is flagged only on the write that empties the buffer.
                if (endStream && min == this.buffer.size) {
                    lastFrame = true;
                }
            }

            this.stream.writeTimeout.enter();
            try {
                Http2Stream current = this.stream;
                // The data is written outside the stream lock.
                current.connection.writeData(current.id, lastFrame, this.buffer, min);
            } finally {
                this.stream.writeTimeout.exit();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void close() {
        Http2Stream stream;
        TimeZone zone;
        stream = this.stream;
        zone = HttpUtil.defaultTimeZone;
        boolean noError;
        synchronized (stream) {
            // A second close returns at once.
            if (this.closed) {
                return;
            }
            noError = stream.errorCode() == null;
        }
        Http2Stream current = this.stream;
        // An empty buffer with no stream error gets an empty final write to end the stream.
        if (!this.outFinished) {
            if (this.buffer.size > 0) {
                while (this.buffer.size > 0) {
                    writeFrames(true);
                }
            } else if (noError) {
                current.connection.writeData(current.id, true, null, 0L);
            }
        }
        Http2Stream lock = this.stream;
        synchronized (lock) {
            // notifyAll wakes writers waiting in writeFrames so they see the sink is closed.
            this.closed = true;
            lock.notifyAll();
        }
        this.stream.connection.out.flush();
        this.stream.flushWrites();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
