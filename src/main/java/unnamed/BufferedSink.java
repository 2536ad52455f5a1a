/*
 * Buffers writes in a ByteChunkBuffer before passing them to a downstream Sink. Each write method
 * appends to the buffer and then calls emitCompleteSegments, which forwards everything except a
 * partly filled, owned tail chunk, so small writes are batched into full chunks. flush pushes
 * every buffered byte and then flushes the sink. close does the same, closes the sink and marks
 * itself closed even if either step fails. Once closed, writes, flush and emitCompleteSegments
 * call RequestHandler2.failIllegalState with "closed" instead of touching the buffer.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class BufferedSink implements ByteSink {
    /**
     * Holds bytes that have been written but not yet handed to sink; buffer2() returns this same
     * object.
     */
    public final ByteChunkBuffer buffer;
    /**
     * Set by close; while true, every write, flush and emitCompleteSegments call is refused.
     */
    public boolean closed;
    public final Sink sink;

    public BufferedSink(Sink sink) {
        // Throws a NullPointerException at once when sink is null.
        sink.getClass();
        this.sink = sink;
        this.buffer = new ByteChunkBuffer();
    }

    /**
     * Encodes the string into the buffer, then forwards only whole chunks, so short strings stay
     * buffered until a chunk fills or flush/close runs.
     */
    @Override
    public final ByteSink writeUtf8(String str) {
        if (!this.closed) {
            this.buffer.appendUtf8(str);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    @Override
    public final ByteSink writeByteString(ByteString byteString) {
        byteString.getClass();
        if (!this.closed) {
            this.buffer.appendByteString(byteString);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    /**
     * Computes how many buffered bytes can be forwarded now: the full size minus the bytes held in
     * the last chunk, if that chunk is owned and not yet full at 8192.
     */
    public final ByteSink emitCompleteSegments() {
        if (!this.closed) {
            ByteChunkBuffer buffer2 = this.buffer;
            long byteCount = buffer2.size;
            // An empty buffer skips the chunk walk below, which null-checks head and its previous
            // link.
            if (byteCount == 0) {
                byteCount = 0;
            } else {
                ByteChunk byteChunk = buffer2.head;
                byteChunk.getClass();
                // head.previous is read as the last chunk of the buffer.
                ByteChunk byteChunk2 = byteChunk.previous;
                byteChunk2.getClass();
                int end = byteChunk2.end;
                // Keep the partially filled tail segment in the buffer
                if (end < 8192 && byteChunk2.owned) {
                    // Example: size 10000, with a full first chunk and an owned tail whose start
                    // is 0 and end is 1808, gives 10000 - 1808 = 8192, so only the full chunk is
                    // sent.
                    byteCount -= end - byteChunk2.start;
                }
            }
            // When only a partial tail is buffered, byteCount is 0 and the sink is not called.
            if (byteCount > 0) {
                this.sink.write2(byteCount, buffer2);
            }
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    @Override
    public final ByteChunkBuffer buffer2() {
        return this.buffer;
    }

    @Override
    public final Timeout timeout() {
        return this.sink.timeout();
    }

    /**
     * A second close returns at once; the first pushes all remaining bytes, including a partial
     * tail, before closing the sink.
     */
    @Override
    public final void close() {
        Sink sink = this.sink;
        if (this.closed) {
            return;
        }
        // Keeps the first failure so that sink.close still runs when the final write throws; a
        // later close failure is dropped in favour of it.
        Throwable th = null;
        try {
            ByteChunkBuffer buffer2 = this.buffer;
            long byteCount = buffer2.size;
            if (byteCount > 0) {
                sink.write2(byteCount, buffer2);
            }
        } catch (Throwable th2) {
            th = th2;
        }
        try {
            sink.close();
        } catch (Throwable th3) {
            if (th == null) {
                th = th3;
            }
        }
        // Marked closed before rethrowing, so a failed close is not attempted again.
        this.closed = true;
        if (th != null) {
            // rethrow throws th itself, checked or not; the throw keyword here only marks that
            // this path ends.
            throw rethrow(th);
        }
    }

    /**
     * Unlike emitCompleteSegments, this pushes the partial tail chunk too, and then flushes the
     * sink.
     */
    @Override
    public final void flush() {
        if (!this.closed) {
            ByteChunkBuffer buffer2 = this.buffer;
            long byteCount = buffer2.size;
            Sink sink = this.sink;
            if (byteCount > 0) {
                sink.write2(byteCount, buffer2);
            }
            sink.flush();
            return;
        }
        RequestHandler2.failIllegalState("closed");
    }

    @Override
    public final boolean isOpen() {
        return !this.closed;
    }

    @Override
    public final String toString() {
        return "buffer(" + this.sink + ")";
    }

    /**
     * Returns the byte count reported by the buffer's own write of byteBuffer.
     */
    @Override
    public final int write(ByteBuffer byteBuffer) {
        byteBuffer.getClass();
        if (!this.closed) {
            int write = this.buffer.write(byteBuffer);
            emitCompleteSegments();
            return write;
        }
        RequestHandler2.failIllegalState("closed");
        return 0;
    }

    @Override
    public final ByteSink writeByte(int i) {
        if (!this.closed) {
            this.buffer.appendByte(i);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    @Override
    public final ByteSink writeInt(int i) {
        if (!this.closed) {
            this.buffer.appendInt(i);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    @Override
    public final ByteSink writeShort(int i) {
        if (!this.closed) {
            this.buffer.appendShort(i);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    /**
     * Moves byteCount bytes from buffer2 into this buffer, then forwards any full chunks.
     */
    @Override
    public final void write2(long byteCount, ByteChunkBuffer buffer2) {
        buffer2.getClass();
        if (!this.closed) {
            this.buffer.write2(byteCount, buffer2);
            emitCompleteSegments();
            return;
        }
        RequestHandler2.failIllegalState("closed");
    }

    @Override
    public final ByteSink write(byte[] bArr) {
        if (!this.closed) {
            this.buffer.appendBytes(bArr.length, bArr);
            emitCompleteSegments();
            return this;
        }
        RequestHandler2.failIllegalState("closed");
        return null;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
