package unnamed;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A source that uses {@link Inflater} to decompress data read from another source.
 */
public final class InflaterSource implements ByteSource {
    public final ByteSourceReader upstream;
    public final java.util.zip.Inflater inflater;
    public int pendingInput;
    /** If the inflater source has been closed. */
    public boolean closed;

    public InflaterSource(ByteSourceReader source, java.util.zip.Inflater inflater) {
        this.upstream = source;
        this.inflater = inflater;
    }

    /**
     * Decompresses deflated bytes from the upstream source into {@code sink} and returns the number
     * of uncompressed bytes read, or -1 once the inflater has finished or needs a dictionary.
     */
    @Override
    public final long read(long byteCount, ByteChunkBuffer sink) {
        try {
            do {
                // Up to byteCount bytes are asked for on every pass.
                long result = inflateInto(byteCount, sink);
                if (result > 0 || byteCount == 0L) {
                    return result;
                }
                if (inflater.finished() || inflater.needsDictionary()) {
                    return -1;
                }
            } while (!upstream.exhausted()); // Loop until Inflater can make progress.
            // Upstream ran dry before the inflater finished, so the stream is truncated.
            throw new java.io.EOFException("source exhausted prematurely");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final long inflateInto(long byteCount, ByteChunkBuffer sink) throws IOException {
        if (byteCount < 0L) RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        if (closed) RequestHandler2.failIllegalState("closed");
        if (byteCount == 0L) return 0L;
        try {
            ByteChunk tail = sink.writableChunk(1);
            // The output is capped by the space left in the 8192-byte tail chunk; for example,
            // with tail.end at 8000 at most 192 bytes are written.
            int maxToCopy = (int) Math.min(byteCount, 8192 - tail.end);
            // A new head chunk is handed over only once the inflater has used its previous input.
            if (inflater.needsInput() && !upstream.exhausted()) {
                ByteChunk head = upstream.buffer.head;
                head.getClass();
                pendingInput = head.end - head.start;
                inflater.setInput(head.buffer, head.start, pendingInput);
            }
            int bytesInflated = inflater.inflate(tail.buffer, tail.end, maxToCopy);
            // Only what the inflater consumed is skipped upstream; for example, with 8192 pending
            // and 192 remaining, 8000 are skipped and 192 stay pending.
            if (this.pendingInput != 0) {
                int count = this.pendingInput - inflater.getRemaining();
                this.pendingInput -= count;
                upstream.skip(count);
            }
            if (bytesInflated > 0) {
                tail.end += bytesInflated;
                sink.size += bytesInflated;
                return bytesInflated;
            }
            // An empty tail chunk is unlinked and recycled so that the sink holds no empty chunk.
            if (tail.start == tail.end) {
                sink.head = tail.unlink();
                BufferPool.recycle(tail);
            }
            return 0;
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    @Override
    public final Timeout timeout() {
        return upstream.source.timeout();
    }

    @Override
    public final void close() throws IOException {
        // A repeated close is a no-op; the inflater is ended before upstream closes.
        if (closed) return;
        inflater.end();
        closed = true;
        upstream.close();
    }

    // Rethrows a checked exception unchanged, since read declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
