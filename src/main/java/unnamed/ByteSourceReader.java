/*
 * Wraps a ByteSource with a ByteChunkBuffer, serving reads from the buffer and refilling it by
 * asking source for up to 8192 bytes whenever it holds too few. request fills until a count is
 * held, require turns its false into EOFException, and each typed read calls require before
 * delegating to the buffer's own method, which then cannot run short. close sets closed, closes
 * source and drops what is buffered; the long-count read, exhausted, request and skip reject use
 * after it.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads source through buffer, pulling 8192 bytes at a time from source whenever buffer holds
 * fewer bytes than a read needs.
 */
public final class ByteSourceReader implements BufferedSource {
    public final ByteSource source;
    public final ByteChunkBuffer buffer;
    public boolean closed;

    public ByteSourceReader(ByteSource source) {
        // getClass is called only as a null check, throwing NullPointerException on a null source.
        source.getClass();
        this.source = source;
        this.buffer = new ByteChunkBuffer();
    }

    @Override
    public final long read(long byteCount, ByteChunkBuffer sink) {
        sink.getClass();
        if (byteCount < 0) {
            RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        }
        if (this.closed) {
            RequestHandler2.failIllegalState("closed");
        }
        ByteChunkBuffer buffer = this.buffer;
        // Source is read only when the buffer is empty, so a call returns what is already buffered
        // without waiting for more; byteCount 0 on an empty buffer returns 0 without touching
        // source.
        if (buffer.size == 0) {
            if (byteCount == 0) {
                return 0;
            }
            if (this.source.read(8192L, buffer) == -1) {
                return -1;
            }
        }
        // Clamped to what the buffer holds, so one call moves at most the buffered bytes.
        return buffer.read(Math.min(byteCount, buffer.size), sink);
    }

    public final boolean exhausted() {
        if (this.closed) {
            RequestHandler2.failIllegalState("closed");
        }
        ByteChunkBuffer buffer = this.buffer;
        // Checking may pull one batch from source into buffer as a side effect.
        return buffer.size == 0 && this.source.read(8192L, buffer) == -1;
    }

    /** Fills buffer until it holds byteCount bytes; false if source ends first. */
    public final boolean request(long byteCount) {
        if (byteCount < 0) {
            RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        }
        if (this.closed) {
            RequestHandler2.failIllegalState("closed");
        }
        ByteChunkBuffer buffer = this.buffer;
        // Each pass adds whatever source gives, up to 8192 bytes, so request(10000) on an empty
        // buffer takes at least two reads.
        while (buffer.size < byteCount) {
            if (this.source.read(8192L, buffer) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void require(long byteCount) throws EOFException {
        if (!request(byteCount)) {
            throw new EOFException();
        }
    }

    @Override
    public final byte readByte() throws EOFException {
        require(1);
        return this.buffer.readByte();
    }

    @Override
    public final short readShort() throws EOFException {
        require(2);
        return this.buffer.readShort();
    }

    @Override
    public final int readInt() throws EOFException {
        require(4);
        return this.buffer.readInt();
    }

    @Override
    public final long readLong() throws EOFException {
        require(8);
        return this.buffer.readLong();
    }

    @Override
    public final void readFully(byte[] sink) throws EOFException {
        require(sink.length);
        this.buffer.readFully(sink);
    }

    @Override
    public final void readTo(long byteCount, ByteChunkBuffer sink) throws EOFException {
        require(byteCount);
        this.buffer.readTo(byteCount, sink);
    }

    @Override
    public final String readUtf8(long byteCount) throws EOFException {
        require(byteCount);
        return this.buffer.readUtf8(byteCount);
    }

    @Override
    public final ByteString peek(long byteCount) throws EOFException {
        require(byteCount);
        return this.buffer.peek(byteCount);
    }

    /**
     * Reads a line ending in "\n" or "\r\n" and drops the terminator. Fails with EOFException
     * when no terminator comes within limit bytes or before the source ends.
     */
    public final String readUtf8LineStrict(long limit) throws EOFException {
        if (limit < 0) {
            RequestHandler2.failLongArgument(limit, "limit < 0: ");
        }
        // Scanning one byte past limit lets a '\n' right after limit bytes still end the line;
        // Long.MAX_VALUE is kept as is so the addition cannot overflow.
        long scanLength = limit == Long.MAX_VALUE ? Long.MAX_VALUE : limit + 1;
        ByteChunkBuffer buffer = this.buffer;
        long index = 0;
        while (true) {
            while (index < buffer.size && index < scanLength) {
                if (buffer.getByte(index) == '\n') {
                    return BufferUtils.readLine(index, buffer);
                }
                index++;
            }
            // Requesting one byte beyond the scanned index lets the scan resume; it stops at the
            // scan length or when source ends.
            if (index >= scanLength || !request(index + 1)) {
                break;
            }
        }
        // A '\r' just inside the scan followed by '\n' also ends the line: with limit 5 and
        // "abcde\r\n", '\r' sits at index 5 and '\n' at 6, so the line is read up to index 6.
        if (scanLength < Long.MAX_VALUE && request(scanLength) && buffer.getByte(scanLength - 1) == '\r'
                && request(scanLength + 1) && buffer.getByte(scanLength) == '\n') {
            return BufferUtils.readLine(scanLength, buffer);
        }
        // The message reports the smaller of the buffered size and limit.
        throw new EOFException("\\n not found: limit=" + Math.min(buffer.size, limit));
    }

    @Override
    public final void skip(long byteCount) throws EOFException {
        if (this.closed) {
            RequestHandler2.failIllegalState("closed");
        }
        ByteChunkBuffer buffer = this.buffer;
        while (byteCount > 0) {
            // Refills only when the buffer is empty, then skips as much as it holds, repeating
            // until byteCount is covered.
            if (buffer.size == 0 && this.source.read(8192L, buffer) == -1) {
                throw new EOFException();
            }
            long toSkip = Math.min(byteCount, buffer.size);
            buffer.skip(toSkip);
            byteCount -= toSkip;
        }
    }

    @Override
    public final int read(ByteBuffer sink) {
        ByteChunkBuffer buffer = this.buffer;
        // Refills only when empty, then copies from the buffer's head chunk into sink.
        if (buffer.size == 0 && this.source.read(8192L, buffer) == -1) {
            return -1;
        }
        return buffer.read(sink);
    }

    @Override
    public final InputStream inputStream() {
        return new SourceInputStream(this, 1);
    }

    @Override
    public final Timeout timeout() {
        return this.source.timeout();
    }

    @Override
    public final boolean isOpen() {
        return !this.closed;
    }

    @Override
    public final void close() {
        // A repeated close returns here, so source is closed at most once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            this.source.close();
        } catch (java.io.IOException e) {
            throw rethrow(e);
        }
        ByteChunkBuffer buffer = this.buffer;
        try {
            // Skipping every held byte returns their chunks to BufferPool.
            buffer.skip(buffer.size);
        } catch (EOFException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final String toString() {
        return "buffer(" + this.source + ")";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
