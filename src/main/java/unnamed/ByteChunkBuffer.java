/*
 * Keeps bytes in a circular doubly linked ring of 8192-byte chunks taken from and returned to
 * BufferPool, with size as the total unread count. Appends go to the tail through writableChunk,
 * which links a fresh chunk when the tail lacks room or is not owned. Reads consume from the head,
 * and a chunk is unlinked and recycled as soon as its start meets its end. write2 moves bytes from
 * another buffer by relinking chunks, and the typed readers build on readByte and the byte-array
 * read. Multi-byte values are big-endian.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Bytes held in a ring of ByteChunks; head is the oldest chunk and head.previous the tail. Moving
 * bytes between buffers hands over whole chunks where it can instead of copying them.
 */
public final class ByteChunkBuffer implements BufferedSource, Sink {
    /**
     * Null when no chunk is linked; writableChunk starts a one-chunk ring from that state, and the
     * read paths replace head with the unlink result when they empty it.
     */
    public ByteChunk head;
    /**
     * Total unread bytes across all chunks; each append or consume changes it together with a
     * chunk's start or end, and checks such as require trust it without walking the ring.
     */
    public long size;

    /** Returns a tail chunk with room for minimumCapacity more bytes, linking a new one if needed. */
    public final ByteChunk writableChunk(int minimumCapacity) {
        // 8192 is the chunk array length used throughout, so a larger request could never fit in
        // one chunk.
        if (minimumCapacity < 1 || minimumCapacity > 8192) {
            RequestHandler2.failIllegalArgument("unexpected capacity");
        }
        ByteChunk head = this.head;
        // An empty buffer gets a single chunk whose previous and next both point to itself.
        if (head == null) {
            ByteChunk chunk = BufferPool.take();
            this.head = chunk;
            chunk.previous = chunk;
            chunk.next = chunk;
            return chunk;
        }
        ByteChunk tail = head.previous;
        // A tail that is not owned is never written into, even with room; for example tail.end
        // 8190 and minimumCapacity 4 gives 8194 > 8192, so a fresh chunk is linked after the tail.
        if (tail.end + minimumCapacity > 8192 || !tail.owned) {
            ByteChunk chunk = BufferPool.take();
            tail.insertAfter(chunk);
            return chunk;
        }
        return tail;
    }

    public final ByteChunkBuffer appendByte(int b) {
        ByteChunk tail = writableChunk(1);
        tail.buffer[tail.end++] = (byte) b;
        this.size += 1;
        return this;
    }

    public final ByteChunkBuffer appendShort(int s) {
        // Asking for 2 bytes keeps both in one chunk; only the low 16 bits of s are stored, so
        // 0x1234 becomes 0x12 then 0x34.
        ByteChunk tail = writableChunk(2);
        byte[] data = tail.buffer;
        int end = tail.end;
        data[end++] = (byte) (s >>> 8);
        data[end++] = (byte) s;
        tail.end = end;
        this.size += 2;
        return this;
    }

    public final ByteChunkBuffer appendInt(int i) {
        // Asking for 4 bytes guarantees all four land in one array with no bounds check between
        // them; 0x01020304 is stored as 01 02 03 04.
        ByteChunk tail = writableChunk(4);
        byte[] data = tail.buffer;
        int end = tail.end;
        data[end++] = (byte) (i >>> 24);
        data[end++] = (byte) (i >>> 16);
        data[end++] = (byte) (i >>> 8);
        data[end++] = (byte) i;
        tail.end = end;
        this.size += 4;
        return this;
    }

    /** Appends source[0, byteCount), filling chunks one after another. */
    public final ByteChunkBuffer appendBytes(int byteCount, byte[] source) {
        return appendBytes(source, 0, byteCount);
    }

    private ByteChunkBuffer appendBytes(byte[] source, int offset, int byteCount) {
        int pos = offset;
        int limit = offset + byteCount;
        // Each pass asks for just one free byte and copies as much as the tail has left, so 10000
        // bytes into an empty buffer fill 8192 in one chunk and 1808 in the next; size is raised
        // once after the loop.
        while (pos < limit) {
            ByteChunk tail = writableChunk(1);
            int toCopy = Math.min(limit - pos, 8192 - tail.end);
            System.arraycopy(source, pos, tail.buffer, tail.end, toCopy);
            pos += toCopy;
            tail.end += toCopy;
        }
        this.size += byteCount;
        return this;
    }

    public final ByteChunkBuffer appendByteString(ByteString byteString) {
        return appendBytes(byteString.data, 0, byteString.data.length);
    }

    public final ByteChunkBuffer appendUtf8(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        return appendBytes(bytes, 0, bytes.length);
    }

    /** Copies the bytes remaining in byteBuffer and returns their count. */
    public final int write(ByteBuffer source) {
        // source.get advances the ByteBuffer's position, so once the loop ends it has nothing
        // remaining.
        int byteCount = source.remaining();
        int remaining = byteCount;
        while (remaining > 0) {
            ByteChunk tail = writableChunk(1);
            int toCopy = Math.min(remaining, 8192 - tail.end);
            source.get(tail.buffer, tail.end, toCopy);
            remaining -= toCopy;
            tail.end += toCopy;
        }
        this.size += byteCount;
        return byteCount;
    }

    /**
     * Moves byteCount bytes from the front of source to the end of this buffer. Whole chunks
     * change owner; a partial head chunk is split first, and small chunks are merged into the
     * tail when it has room.
     */
    @Override
    public final void write2(long byteCount, ByteChunkBuffer source) {
        // Moving a buffer into itself would unlink chunks from the very ring being appended to.
        if (source == this) {
            RequestHandler2.failIllegalArgument("source == this");
            return;
        }
        // byteCount must lie within source.size, so while byteCount is positive source still holds
        // bytes for the loop to take.
        Preconditions.checkOffsetAndCount(source.size, 0L, byteCount);
        while (byteCount > 0) {
            ByteChunk sourceHead = source.head;
            // Only the last, partial piece of a transfer gets here; every earlier pass takes a
            // whole head chunk.
            if (byteCount < sourceHead.end - sourceHead.start) {
                ByteChunk tail = this.head != null ? this.head.previous : null;
                // For a tail that is not shared, the bytes before start count as free too; e.g.
                // start 100, end 8000 and 200 bytes needed gives 8100 <= 8192, so they are copied
                // instead of split off.
                if (tail != null && tail.owned
                        && byteCount + tail.end - (tail.shared ? 0 : tail.start) <= 8192) {
                    // The bytes fit in the tail: copy them and keep the chunk where it is.
                    sourceHead.copyTo(tail, (int) byteCount);
                    source.size -= byteCount;
                    this.size += byteCount;
                    return;
                }
                // Otherwise the needed prefix becomes its own head chunk in source, which the code
                // below then moves whole.
                source.head = split(sourceHead, (int) byteCount);
            }
            ByteChunk moved = source.head;
            long movedByteCount = moved.end - moved.start;
            // The unlink result becomes source's new head, leaving moved free to be linked into
            // this ring.
            source.head = moved.unlink();
            if (this.head == null) {
                this.head = moved;
                moved.previous = moved;
                moved.next = moved;
            } else {
                ByteChunk tail = this.head.previous;
                tail.insertAfter(moved);
                // Merging into the predecessor keeps many small moved chunks from piling up as
                // mostly empty arrays.
                compact(moved);
            }
            // Both counters move by the moved chunk's byte count, which after a split equals the
            // remaining byteCount, ending the loop.
            source.size -= movedByteCount;
            this.size += movedByteCount;
            byteCount -= movedByteCount;
        }
    }

    /**
     * Splits chunk into a new chunk holding its first byteCount bytes, linked before it, and
     * returns the new chunk. Large splits share the array instead of copying it.
     */
    private static ByteChunk split(ByteChunk chunk, int byteCount) {
        ByteChunk prefix;
        // Prefixes of 1024 bytes or more share the array; smaller ones are copied into a fresh
        // chunk from BufferPool, so splitting 300 bytes copies them while splitting 2000 does not.
        if (byteCount >= 1024) {
            prefix = chunk.share();
        } else {
            prefix = BufferPool.take();
            System.arraycopy(chunk.buffer, chunk.start, prefix.buffer, 0, byteCount);
        }
        // The prefix ends byteCount past its own start, and the original then starts byteCount
        // later, so no byte is held by both.
        prefix.end = prefix.start + byteCount;
        chunk.start += byteCount;
        // Linking after chunk.previous puts the prefix just ahead of chunk in ring order; write2
        // then makes the prefix source's head.
        chunk.previous.insertAfter(prefix);
        return prefix;
    }

    /** Merges chunk into its predecessor when the bytes fit there, recycling chunk. */
    private static void compact(ByteChunk chunk) {
        ByteChunk previous = chunk.previous;
        // A chunk alone in the ring has no predecessor to merge into, and a predecessor that is
        // not owned is never written.
        if (previous == chunk || !previous.owned) {
            return;
        }
        int byteCount = chunk.end - chunk.start;
        // Free space is the room past end plus, for an unshared predecessor, the consumed front;
        // start 4000 and end 8000 gives 4192, so a 3000-byte chunk merges.
        int available = 8192 - previous.end + (previous.shared ? 0 : previous.start);
        if (byteCount > available) {
            return;
        }
        chunk.copyTo(previous, byteCount);
        chunk.unlink();
        // The chunk is unlinked before recycling so the ring no longer reaches it.
        BufferPool.recycle(chunk);
    }

    @Override
    public final long read(long byteCount, ByteChunkBuffer sink) {
        if (byteCount < 0) {
            RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        }
        // -1 is returned only when empty; byteCount 0 on a non-empty buffer returns 0 after an
        // empty write2.
        if (this.size == 0) {
            return -1L;
        }
        // Clamping keeps write2's range check on this.size from failing; asking for 100 with 40
        // held moves 40.
        if (byteCount > this.size) {
            byteCount = this.size;
        }
        sink.write2(byteCount, this);
        return byteCount;
    }

    /** Reads up to count bytes from the head chunk into sink; -1 when empty. */
    public final int read(byte[] sink, int offset, int count) {
        Preconditions.checkOffsetAndCount(sink.length, offset, count);
        ByteChunk chunk = this.head;
        if (chunk == null) {
            return -1;
        }
        // Only the head chunk is copied from, so fewer than count bytes can come back even when
        // more are held; readFully loops for that reason.
        int toCopy = Math.min(count, chunk.end - chunk.start);
        System.arraycopy(chunk.buffer, chunk.start, sink, offset, toCopy);
        chunk.start += toCopy;
        this.size -= toCopy;
        // An emptied head chunk is unlinked and recycled right away, so head never points at a
        // chunk with no bytes left.
        if (chunk.start == chunk.end) {
            this.head = chunk.unlink();
            BufferPool.recycle(chunk);
        }
        return toCopy;
    }

    @Override
    public final int read(ByteBuffer sink) {
        ByteChunk chunk = this.head;
        if (chunk == null) {
            return -1;
        }
        // Like the byte-array read, this copies from the head chunk only, bounded by what sink has
        // room for.
        int toCopy = Math.min(sink.remaining(), chunk.end - chunk.start);
        sink.put(chunk.buffer, chunk.start, toCopy);
        chunk.start += toCopy;
        this.size -= toCopy;
        if (chunk.start == chunk.end) {
            this.head = chunk.unlink();
            BufferPool.recycle(chunk);
        }
        return toCopy;
    }

    public final byte getByte(long pos) {
        // The range check guarantees the walk below finds pos before passing the last chunk.
        Preconditions.checkOffsetAndCount(this.size, pos, 1L);
        ByteChunk chunk = this.head;
        long offset = 0;
        while (true) {
            int count = chunk.end - chunk.start;
            // With chunks of 5 and 10 bytes, pos 7 skips the first (offset becomes 5) and reads
            // index start + 2 of the second.
            if (pos < offset + count) {
                return chunk.buffer[(int) (chunk.start + pos - offset)];
            }
            offset += count;
            chunk = chunk.next;
        }
    }

    @Override
    public final byte readByte() throws EOFException {
        if (this.size == 0) {
            throw new EOFException();
        }
        ByteChunk chunk = this.head;
        byte b = chunk.buffer[chunk.start++];
        this.size -= 1;
        if (chunk.start == chunk.end) {
            this.head = chunk.unlink();
            BufferPool.recycle(chunk);
        }
        return b;
    }

    @Override
    public final short readShort() throws EOFException {
        // Checking first means no byte is consumed when fewer than two are held.
        require(2);
        return (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
    }

    @Override
    public final int readInt() throws EOFException {
        require(4);
        return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16)
                | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
    }

    @Override
    public final long readLong() throws EOFException {
        require(8);
        // Masking with 0xffffffffL stops the sign of the low int from spreading into the high 32
        // bits.
        return ((readInt() & 0xffffffffL) << 32) | (readInt() & 0xffffffffL);
    }

    @Override
    public final void readFully(byte[] sink) throws EOFException {
        int offset = 0;
        while (offset < sink.length) {
            // Since this loop does not call require first, bytes read before an EOFException stay
            // consumed.
            int read = read(sink, offset, sink.length - offset);
            if (read == -1) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    @Override
    public final void readTo(long byteCount, ByteChunkBuffer sink) throws EOFException {
        // On a short buffer every held byte still moves to sink before EOFException is thrown.
        if (this.size < byteCount) {
            sink.write2(this.size, this);
            throw new EOFException();
        }
        sink.write2(byteCount, this);
    }

    private byte[] readBytes(long byteCount) throws EOFException {
        // The int cap lets byteCount size a Java array; require then fails before any allocation
        // or consumption.
        if (byteCount < 0 || byteCount > Integer.MAX_VALUE) {
            RequestHandler2.failLongArgument(byteCount, "byteCount: ");
        }
        require(byteCount);
        byte[] result = new byte[(int) byteCount];
        readFully(result);
        return result;
    }

    public final String readString(long byteCount, Charset charset) throws EOFException {
        return new String(readBytes(byteCount), charset);
    }

    @Override
    public final String readUtf8(long byteCount) throws EOFException {
        return readString(byteCount, StandardCharsets.UTF_8);
    }

    /** Returns the next byteCount bytes as a ByteString without consuming them. */
    @Override
    public final ByteString peek(long byteCount) throws EOFException {
        require(byteCount);
        byte[] result = new byte[(int) byteCount];
        // The walk reads chunks without touching start, size or head, so nothing is consumed.
        ByteChunk chunk = this.head;
        int offset = 0;
        while (offset < result.length) {
            int toCopy = Math.min(result.length - offset, chunk.end - chunk.start);
            System.arraycopy(chunk.buffer, chunk.start, result, offset, toCopy);
            offset += toCopy;
            chunk = chunk.next;
        }
        return new ByteString(result);
    }

    /**
     * Reads a hexadecimal number such as "1a" up to the first non-hex byte, which stays in the
     * buffer. Fails on more than 16 digits or when the first byte is not a digit.
     */
    public final long readHexadecimalUnsignedLong() throws EOFException {
        if (this.size == 0) {
            throw new EOFException();
        }
        long value = 0;
        int seen = 0;
        while (this.size > 0) {
            // The byte is looked at before it is consumed, so the terminating non-hex byte stays
            // for the caller.
            byte b = getByte(0);
            int digit;
            if (b >= '0' && b <= '9') {
                digit = b - '0';
            } else if (b >= 'a' && b <= 'f') {
                digit = b - 'a' + 10;
            } else if (b >= 'A' && b <= 'F') {
                digit = b - 'A' + 10;
            } else {
                if (seen == 0) {
                    // Nothing is consumed when the very first byte is not hex.
                    throw new NumberFormatException(
                            "Expected leading [0-9a-fA-F] character but was 0x" + Integer.toHexString(b & 0xff));
                }
                break;
            }
            // Checked before shifting, so a digit that would push a set bit out of the top nibble
            // fails; after ffffffffffffffff any further digit fails.
            if ((value & 0xf000000000000000L) != 0) {
                throw new NumberFormatException("Number too large: " + Long.toHexString(value) + (char) b);
            }
            value = (value << 4) | digit;
            seen++;
            readByte();
        }
        return value;
    }

    @Override
    public final void require(long byteCount) throws EOFException {
        if (this.size < byteCount) {
            throw new EOFException();
        }
    }

    @Override
    public final void skip(long byteCount) throws EOFException {
        // Consumes chunk by chunk; when bytes run out midway, those already skipped stay consumed
        // before EOFException.
        while (byteCount > 0) {
            ByteChunk chunk = this.head;
            if (chunk == null) {
                throw new EOFException();
            }
            // The cast is safe because the minimum is bounded by one chunk's byte count.
            int toSkip = (int) Math.min(byteCount, chunk.end - chunk.start);
            this.size -= toSkip;
            byteCount -= toSkip;
            chunk.start += toSkip;
            if (chunk.start == chunk.end) {
                this.head = chunk.unlink();
                BufferPool.recycle(chunk);
            }
        }
    }

    /** Discards every byte held; skipping exactly size bytes cannot run short. */
    public final void clear() {
        try {
            skip(this.size);
        } catch (EOFException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final InputStream inputStream() {
        return new SourceInputStream(this, 0);
    }

    @Override
    public final Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final void flush() {
    }

    /**
     * The bytes live only in memory, so flush and close do nothing and isOpen stays true after
     * close.
     */
    @Override
    public final void close() {
    }

    @Override
    public final String toString() {
        // Only the byte count is shown, never the contents.
        return "[size=" + this.size + "]";
    }
}
