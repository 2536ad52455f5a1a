package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Writes HTTP/2 frames to the connection's sink. Each frame is written whole under this writer's
 * lock, so frames of different streams never interleave.
 */
public final class Http2Writer implements Closeable {
    public final BufferedSink sink;
    // The peer's SETTINGS_MAX_FRAME_SIZE; 16384 until the peer sends another.
    public int maxFrameSize = 16384;
    public boolean closed;

    public Http2Writer(BufferedSink sink) {
        this.sink = sink;
    }

    /**
     * Applies the peer's settings that shape outgoing frames, then acknowledges the peer's
     * SETTINGS frame with an empty SETTINGS frame flagged ACK.
     */
    public synchronized void writeSettings(SettingsTable peerSettings) throws IOException {
        checkOpen();
        // Id 5 is SETTINGS_MAX_FRAME_SIZE.
        if ((peerSettings.presentFlags & (1 << 5)) != 0) {
            this.maxFrameSize = peerSettings.values[5];
        }
        frameHeader(0, 0, 4, 1);
        this.sink.flush();
    }

    /** Writes a PING frame carrying the two payload ints; ack marks a reply to the peer's ping. */
    public synchronized void writeFrame(int payload1, int payload2, boolean ack) throws IOException {
        checkOpen();
        frameHeader(0, 8, 6, ack ? 1 : 0);
        this.sink.writeInt(payload1);
        this.sink.writeInt(payload2);
        this.sink.flush();
    }

    /** Writes a RST_STREAM frame. */
    public synchronized void rstStream(int streamId, ErrorCode errorCode) throws IOException {
        checkOpen();
        frameHeader(streamId, 4, 3, 0);
        this.sink.writeInt(errorCode.httpCode);
        this.sink.flush();
    }

    public void resetStream(int streamId, ErrorCode errorCode) throws IOException {
        rstStream(streamId, errorCode);
    }

    /** Writes one DATA frame of byteCount bytes taken from source; END_STREAM when outFinished. */
    public synchronized void data(boolean outFinished, int streamId, ByteChunkBuffer source, int byteCount) throws IOException {
        checkOpen();
        frameHeader(streamId, byteCount, 0, outFinished ? 1 : 0);
        if (byteCount > 0) {
            this.sink.write2(byteCount, source);
        }
    }

    /** Writes a WINDOW_UPDATE frame granting the peer increment more bytes. */
    public synchronized void windowUpdate(int streamId, long increment) throws IOException {
        checkOpen();
        if (increment == 0 || increment > 0x7fffffffL) {
            throw new IllegalArgumentException("windowSizeIncrement == 0 || windowSizeIncrement > 0x7fffffffL: " + increment);
        }
        frameHeader(streamId, 4, 8, 0);
        this.sink.writeInt((int) increment);
        this.sink.flush();
    }

    /** Writes a GOAWAY frame: the last stream the peer's frames were processed for, and why. */
    public synchronized void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData) throws IOException {
        checkOpen();
        frameHeader(0, 8 + debugData.length, 7, 0);
        this.sink.writeInt(lastGoodStreamId);
        this.sink.writeInt(errorCode.httpCode);
        if (debugData.length > 0) {
            this.sink.write(debugData);
        }
        this.sink.flush();
    }

    public synchronized int maxDataLength() {
        return this.maxFrameSize;
    }

    public synchronized void flush() {
        if (this.closed) {
            throw rethrow(new IOException("closed"));
        }
        this.sink.flush();
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        this.sink.close();
    }

    private void checkOpen() throws IOException {
        if (this.closed) {
            throw new IOException("closed");
        }
    }

    /** The 9-byte frame header: 24-bit length, type, flags and a 31-bit stream id. */
    private void frameHeader(int streamId, int length, int type, int flags) {
        if (Http2Logger.logger.isLoggable(Level.FINE)) {
            Http2Logger.logger.fine(FrameLogger.describe(false, streamId, length, type, flags));
        }
        if (length > this.maxFrameSize) {
            throw new IllegalArgumentException("FRAME_SIZE_ERROR length > " + this.maxFrameSize + ": " + length);
        }
        if ((streamId & 0x80000000) != 0) {
            throw new IllegalArgumentException("reserved bit set: " + streamId);
        }
        this.sink.writeByte((length >>> 16) & 0xff);
        this.sink.writeByte((length >>> 8) & 0xff);
        this.sink.writeByte(length & 0xff);
        this.sink.writeByte(type & 0xff);
        this.sink.writeByte(flags & 0xff);
        this.sink.writeInt(streamId & 0x7fffffff);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
