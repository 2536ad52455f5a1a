/*
 * Holds bytes in a linked chain of BufferSegments, appending at tail.limit and consuming from
 * head.pos, with size kept equal to the unread bytes across all segments. Writers get room from
 * writableSegment, which treats 8192 bytes as a segment's limit; readers drop a head once pos
 * reaches limit and clear tail when the chain empties. Moving bytes between two buffers relinks
 * whole head segments and copies only a partial one, updating both sizes. readAtMostTo lets
 * another buffer drain this one through writePacket.
 */
package unnamed;

import java.io.EOFException;

/**
 * Bytes in a list of BufferSegments from head to tail. Writes fill the tail, reads consume the
 * head; moving bytes to another BufferWriter hands whole segments over where it can.
 */
public final class BufferWriter implements BinaryInput {
    public BufferSegment head;
    public BufferSegment tail;
    public long size;

    /** Returns the tail segment, first linking a new one if the tail lacks minimumCapacity bytes. */
    public final BufferSegment writableSegment(int minimumCapacity) {
        if (minimumCapacity < 1 || minimumCapacity > 8192) {
            RequestHandler2.failIllegalArgument("unexpected capacity (" + minimumCapacity + "), should be in range [1, 8192]");
        }
        BufferSegment tail = this.tail;
        if (tail == null) {
            BufferSegment segment = new BufferSegment();
            this.head = segment;
            this.tail = segment;
            return segment;
        }
        // A fresh segment is linked when the request would pass 8192 or the tail's owner flag is
        // false, so the bytes of a multi-byte write always land contiguously in one segment.
        // Example: with tail.limit 8190, writeInt asks for 4, 8194 exceeds 8192, and the int goes
        // into a new segment.
        if (tail.limit + minimumCapacity > 8192 || !tail.owner) {
            BufferSegment segment = new BufferSegment();
            tail.insertAfter(segment);
            this.tail = segment;
            return segment;
        }
        return tail;
    }

    /** Drops an empty tail segment left by a writer that ended up writing nothing. */
    public final void recycleTail() {
        BufferSegment tail = this.tail;
        // Only an empty tail is removed, so size stays correct without adjustment.
        if (tail == null || tail.byteCount() != 0) {
            return;
        }
        BufferSegment previous = tail.prev;
        tail.unlink();
        this.tail = previous;
        // No previous segment means the tail was the only one, so head has to be cleared as well.
        if (previous == null) {
            this.head = null;
        }
    }

    /** Writes source[startIndex, endIndex). */
    public final void write(byte[] source, int startIndex, int endIndex) {
        int pos = startIndex;
        while (pos < endIndex) {
            BufferSegment tail = writableSegment(1);
            // At most the room left in the tail is copied per pass; the loop asks writableSegment
            // for a new segment for the rest. size is added once, after the loop, and an empty
            // range adds 0.
            int toCopy = Math.min(endIndex - pos, tail.capacityLeft());
            System.arraycopy(source, pos, tail.data, tail.limit, toCopy);
            pos += toCopy;
            tail.limit += toCopy;
        }
        this.size += endIndex - startIndex;
    }

    public final void writeByte(byte b) {
        BufferSegment tail = writableSegment(1);
        tail.data[tail.limit++] = b;
        this.size += 1;
    }

    public final void writeShort(short s) {
        BufferSegment tail = writableSegment(2);
        byte[] data = tail.data;
        int limit = tail.limit;
        // Big-endian: the high byte is written first.
        data[limit] = (byte) (s >>> 8);
        data[limit + 1] = (byte) s;
        tail.limit = limit + 2;
        this.size += 2;
    }

    public final void writeInt(int i) {
        BufferSegment tail = writableSegment(4);
        byte[] data = tail.data;
        int limit = tail.limit;
        data[limit] = (byte) (i >>> 24);
        data[limit + 1] = (byte) (i >>> 16);
        data[limit + 2] = (byte) (i >>> 8);
        data[limit + 3] = (byte) i;
        tail.limit = limit + 4;
        this.size += 4;
    }

    /** Moves everything source holds or will produce into this buffer. */
    public final void writePacket(BinaryInput source) {
        // Pulls up to 8192 bytes per pass until the source reports -1 for being empty.
        while (source.readAtMostTo(this, 8192L) != -1L) {
        }
    }

    /**
     * Moves byteCount bytes from the front of source to the end of this buffer: whole head
     * segments are relinked, a partial one is copied.
     */
    public final void write(BufferWriter source, long byteCount) {
        if (source == this) {
            RequestHandler2.failIllegalArgument("source == this");
            return;
        }
        // byteCount must lie within [0, source.size].
        if (byteCount < 0 || byteCount > source.size) {
            RequestHandler2.failLongArgument(byteCount, "byteCount out of range: ");
            return;
        }
        while (byteCount > 0) {
            BufferSegment segment = source.head;
            int count = segment.byteCount();
            // A head segment that fits entirely is relinked without copying; unlink hands back the
            // next segment, which becomes the source's new head.
            if (byteCount >= count) {
                source.head = segment.unlink();
                if (source.head == null) {
                    source.tail = null;
                }
                if (this.tail == null) {
                    this.head = segment;
                } else {
                    this.tail.insertAfter(segment);
                }
                this.tail = segment;
                source.size -= count;
                this.size += count;
                byteCount -= count;
            } else {
                // Fewer bytes wanted than the head holds: they are copied into the tail. Example:
                // 100 bytes wanted with 40 free in the tail copies 40, then the next pass gets a
                // new segment for the other 60.
                BufferSegment tail = writableSegment(1);
                int toCopy = (int) Math.min(byteCount, tail.capacityLeft());
                segment.pushBytes(tail, toCopy);
                source.size -= toCopy;
                this.size += toCopy;
                byteCount -= toCopy;
            }
        }
    }

    /** Moves all of source to the end of this buffer. */
    public final void write(BufferWriter source) {
        write(source, source.size);
    }

    /** A new buffer with the same bytes; this one keeps them. */
    public final BufferWriter copy() {
        BufferWriter copy = new BufferWriter();
        for (BufferSegment segment = this.head; segment != null; segment = segment.next) {
            // Copies bytes segment by segment, so the copy shares no segment with this buffer.
            copy.write(segment.data, segment.pos, segment.limit);
        }
        return copy;
    }

    /** Takes the first byteCount bytes off this buffer into a new one. */
    public final BufferWriter readPacket(int byteCount) throws EOFException {
        // require throws EOFException before anything is moved, so a short buffer keeps all its
        // bytes.
        require(byteCount);
        BufferWriter packet = new BufferWriter();
        packet.write(this, byteCount);
        return packet;
    }

    /** The bytes left to read, the same as size. */
    public final long getRemaining() {
        return this.size;
    }

    @Override
    public final long readAtMostTo(BufferWriter sink, long byteCount) {
        if (byteCount < 0) {
            RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        }
        if (this.size == 0) {
            return -1L;
        }
        long count = Math.min(byteCount, this.size);
        sink.write(this, count);
        return count;
    }

    @Override
    public final BufferWriter buffer() {
        return this;
    }

    @Override
    public final int read(byte[] sink, int offset, int byteCount) {
        BufferSegment segment = this.head;
        if (segment == null) {
            return -1;
        }
        // Reads only from the head segment, so it can return fewer than byteCount while later
        // segments still hold bytes; -1 comes only when there is no segment.
        int toCopy = Math.min(byteCount, segment.byteCount());
        System.arraycopy(segment.data, segment.pos, sink, offset, toCopy);
        segment.pos += toCopy;
        this.size -= toCopy;
        releaseHeadIfEmpty();
        return toCopy;
    }

    private void releaseHeadIfEmpty() {
        BufferSegment segment = this.head;
        // Dropping a fully read head lets the next read start on the following segment.
        if (segment.pos == segment.limit) {
            this.head = segment.unlink();
            if (this.head == null) {
                this.tail = null;
            }
        }
    }

    @Override
    public final byte readByte() throws EOFException {
        require(1);
        BufferSegment segment = this.head;
        byte b = segment.data[segment.pos++];
        this.size -= 1;
        releaseHeadIfEmpty();
        return b;
    }

    @Override
    public final int readInt() throws EOFException {
        // Checking all 4 bytes up front means a short buffer throws before any byte is consumed.
        // Example: bytes 00 00 01 02 give 258.
        require(4);
        return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16)
                | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
    }

    @Override
    public final long readLong() throws EOFException {
        require(8);
        // Masking with 0xffffffffL stops the sign of the second int from spreading into the high
        // 32 bits.
        return ((readInt() & 0xffffffffL) << 32) | (readInt() & 0xffffffffL);
    }

    public final void skip(long byteCount) throws EOFException {
        require(byteCount);
        while (byteCount > 0) {
            BufferSegment segment = this.head;
            // Skips within the head only, so a skip longer than one segment takes several passes.
            int toSkip = (int) Math.min(byteCount, segment.byteCount());
            segment.pos += toSkip;
            this.size -= toSkip;
            byteCount -= toSkip;
            releaseHeadIfEmpty();
        }
    }

    @Override
    public final boolean request(long byteCount) {
        if (byteCount < 0) {
            RequestHandler2.failLongArgument(byteCount, "byteCount < 0: ");
        }
        // Only compares with size; it never fetches more bytes.
        return this.size >= byteCount;
    }

    @Override
    public final void require(long byteCount) throws EOFException {
        if (!request(byteCount)) {
            throw new EOFException("Buffer doesn't contain required number of bytes (size: " + this.size
                    + ", required: " + byteCount + ")");
        }
    }

    @Override
    public final boolean exhausted() {
        return this.size == 0;
    }

    @Override
    public final void close() {
    }

    @Override
    public final String toString() {
        return "Buffer(size=" + this.size + ")";
    }
}
