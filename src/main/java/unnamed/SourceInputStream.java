/*
 * Lets java.io consumers read from a byte buffer, or from a reader that fills such a buffer from
 * an upstream source. Every method switches on kind and casts source to the type that kind
 * expects, so the kind passed in must match the object. On the reader path, available and each
 * read first check closed, then serve from the buffer, calling the upstream read only when the
 * buffer is empty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream view of a source. kind 0 reads a ByteChunkBuffer directly. Any other kind reads a
 * ByteSourceReader and refills its buffer with 8192-byte reads from the underlying source when it
 * is empty.
 */
public final class SourceInputStream extends InputStream {
    public final int kind;
    public final BufferedSource source;

    public SourceInputStream(BufferedSource bufferedSource, int kind) {
        this.kind = kind;
        this.source = bufferedSource;
    }

    private final void noOp() {
    }

    @Override // java.io.InputStream
    public final int available() {
        switch (this.kind) {
            case 0:
                // Reports only bytes already buffered, clamped to int: a 3,000,000,000-byte buffer
                // reports 2147483647. Nothing is pulled from upstream here.
                return (int) Math.min(((ByteChunkBuffer) this.source).size, 2147483647L);
            default:
                ByteSourceReader bufferedSource2 = (ByteSourceReader) this.source;
                if (!bufferedSource2.closed) {
                    return (int) Math.min(bufferedSource2.buffer.size, 2147483647L);
                }
                RequestHandler2.throwIoError("closed");
                return 0;
        }
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        switch (this.kind) {
            case 0:
                // Closing the buffer view does nothing, so the buffer stays readable; the reader
                // path closes the ByteSourceReader itself.
                return;
            default:
                ((ByteSourceReader) this.source).close();
                return;
        }
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        switch (this.kind) {
            case 0:
                ByteChunkBuffer buffer2 = (ByteChunkBuffer) this.source;
                // Masking with 255 maps the signed byte to 0..255, e.g. byte -1 becomes 255, which
                // keeps -1 free to mean end of stream.
                return buffer2.size > 0 ? buffer2.readByte() & 255 : -1;
            default:
                ByteSourceReader bufferedSource2 = (ByteSourceReader) this.source;
                ByteChunkBuffer buffer22 = bufferedSource2.buffer;
                if (!bufferedSource2.closed) {
                    // With an empty buffer, one upstream read of up to 8192 bytes is attempted; -1
                    // from it means end of stream, otherwise the next byte is served from the
                    // refilled buffer.
                    return (buffer22.size != 0 || bufferedSource2.source.read(8192L, buffer22) != -1) ? buffer22.readByte() & 255 : -1;
                }
                RequestHandler2.throwIoError("closed");
                return 0;
        }
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (this.kind) {
            case 0:
                return ((ByteChunkBuffer) this.source) + ".inputStream()";
            default:
                return ((ByteSourceReader) this.source) + ".inputStream()";
        }
    }

    @Override // java.io.InputStream
    public final long transferTo(OutputStream outputStream) throws IOException {
        switch (this.kind) {
            // Only kind 1 has a custom transfer. Every other kind, including values other than 0
            // that read as ByteSourceReader elsewhere, uses the default InputStream.transferTo.
            case 1:
                outputStream.getClass();
                ByteSourceReader bufferedSource2 = (ByteSourceReader) this.source;
                ByteChunkBuffer buffer2 = bufferedSource2.buffer;
                if (!bufferedSource2.closed) {
                    long total = 0L;
                    while (true) {
                        // Each pass refills only when the buffer is empty, then writes out
                        // everything it holds; the loop returns the byte count once an upstream
                        // read on an empty buffer returns -1.
                        if (buffer2.size != 0 || bufferedSource2.source.read(8192L, buffer2) != -1) {
                            long remaining = buffer2.size;
                            total += remaining;
                            Preconditions.checkOffsetAndCount(remaining, 0L, remaining);
                            ByteChunk byteChunk = buffer2.head;
                            byteChunk.getClass();
                            while (remaining > 0) {
                                // Writes straight from each chunk's array between start and end;
                                // with 10000 buffered bytes in chunks of 8192 and 1808, two writes
                                // empty the buffer.
                                int min = (int) Math.min(remaining, byteChunk.end - byteChunk.start);
                                outputStream.write(byteChunk.buffer, byteChunk.start, min);
                                int newStart = byteChunk.start + min;
                                byteChunk.start = newStart;
                                long size = buffer2.size;
                                long count = min;
                                buffer2.size = size - count;
                                remaining -= count;
                                // A fully consumed chunk is unlinked, the chunk returned by unlink
                                // becomes head, and the emptied chunk goes back to BufferPool.
                                if (newStart == byteChunk.end) {
                                    ByteChunk unlink = byteChunk.unlink();
                                    buffer2.head = unlink;
                                    BufferPool.recycle(byteChunk);
                                    byteChunk = unlink;
                                }
                            }
                        } else {
                            return total;
                        }
                    }
                } else {
                    RequestHandler2.throwIoError("closed");
                    return 0L;
                }
            default:
                return super.transferTo(outputStream);
        }
    }

    @Override // java.io.InputStream
    public final int read(byte[] bytes, int offset, int count) {
        int kind = this.kind;
        BufferedSource bufferedSource = this.source;
        bytes.getClass();
        switch (kind) {
            case 0:
                return ((ByteChunkBuffer) bufferedSource).read(bytes, offset, count);
            default:
                ByteSourceReader bufferedSource2 = (ByteSourceReader) bufferedSource;
                ByteChunkBuffer buffer2 = bufferedSource2.buffer;
                if (!bufferedSource2.closed) {
                    // Bounds are checked against the array before the buffer is refilled.
                    Preconditions.checkOffsetAndCount(bytes.length, offset, count);
                    // At most one refill per call; -1 is returned only when the buffer is empty
                    // and the upstream read also returns -1.
                    return (buffer2.size != 0 || bufferedSource2.source.read(8192L, buffer2) != -1) ? buffer2.read(bytes, offset, count) : -1;
                }
                RequestHandler2.throwIoError("closed");
                return 0;
        }
    }
}
