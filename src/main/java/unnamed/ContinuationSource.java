/*
 * Streams the payload of a header block that runs across HTTP/2 CONTINUATION frames as one byte
 * source. Each read returns bytes from the current frame. When a frame is used up, read skips its
 * padding and reads the next frame header, ending once a frame carries END_HEADERS. The public
 * fields carry the current frame's remaining length, flags, stream id and padding from one call to
 * the next.
 */
package unnamed;

import java.io.IOException;
import java.util.logging.Level;

public final class ContinuationSource implements ByteSource {

    public final BufferedSource source;

    public int length;
    public int flags;
    public int streamId;
    public int padding;

    public ContinuationSource(BufferedSource source) {
        this.source = source;
    }

    @Override
    public final Timeout timeout() {
        return source.timeout();
    }

    @Override
    public final void close() {
    }

    @Override
    public final long read(long byteCount, ByteChunkBuffer sink) {
        try {
            for (; ; ) {
                // A drained frame either ends the block or makes the loop read the next header,
                // then go round again to read that frame's payload.
                if (length == 0) {
                    source.skip(padding);
                    padding = 0;
                    // END_HEADERS flag
                    if ((flags & 4) != 0) {
                        return -1L;
                    }
                    // Kept so that each following frame can be checked against the header block's
                    // stream.
                    int previousStreamId = streamId;

                    int length = Streams.readMedium(source);
                    this.length = length;
                    int type = source.readByte() & 0xff;
                    flags = source.readByte() & 0xff;
                    if (Http2Logger.logger.isLoggable(Level.FINE)) {
                        Http2Logger.logger.fine(FrameLogger.describe(true, streamId, length, type, flags));
                    }
                    // The top bit of the stream id is reserved, so it is masked off.
                    streamId = (source.readInt() & 0x7fffffff);
                    // 9 is the CONTINUATION frame type
                    if (type != 9) {
                        throw new IOException(type + " != TYPE_CONTINUATION");
                    }
                    if (streamId != previousStreamId) {
                        RequestHandler2.throwIoError("TYPE_CONTINUATION streamId changed");
                        return 0L;
                    }
                } else {
                    // Reads at most 8192 bytes and never past the current frame; e.g. length 20000
                    // and byteCount 100000 read 8192, leaving length 11808.
                    long read = source.read(Math.min(byteCount, Math.min(8192L, length)), sink);
                    if (read == -1) return -1;
                    length -= (int) read;
                    return read;
                }
            }
        } catch (IOException e) {
            // Lets the IOException pass a read that declares none.
            throw rethrow(e);
        }
    }

    /**
     * The cast to an unchecked type parameter lets a checked exception be thrown from a method
     * that declares none. The return type only lets callers write "throw rethrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
