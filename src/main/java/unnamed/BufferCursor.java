package unnamed;

/**
 * Gives direct access to the bytes of buffer, one chunk at a time: after seek, data[start, end)
 * holds the bytes from offset on to the end of that chunk. offset -1 means nothing is selected.
 */
public final class BufferCursor {
    public ByteChunkBuffer buffer;
    public byte[] data;
    public int start = -1;
    public int end = -1;
    public long offset = -1L;

    /**
     * Selects the chunk holding the byte at offset and returns the count of bytes from there to
     * the chunk's end, or -1 for offset -1 or buffer.size, where nothing is selected.
     */
    public final int seek(long offset) {
        ByteChunkBuffer buffer = this.buffer;
        if (offset < -1 || offset > buffer.size) {
            RequestHandler2.failIllegalArgument("offset=" + offset + " > size=" + buffer.size);
        }
        if (offset == -1L || offset == buffer.size) {
            this.offset = offset;
            this.data = null;
            this.start = -1;
            this.end = -1;
            return -1;
        }
        ByteChunk chunk = buffer.head;
        long chunkOffset = 0;
        while (offset >= chunkOffset + (chunk.end - chunk.start)) {
            chunkOffset += chunk.end - chunk.start;
            chunk = chunk.next;
        }
        this.offset = offset;
        this.data = chunk.buffer;
        this.start = chunk.start + (int) (offset - chunkOffset);
        this.end = chunk.end;
        return this.end - this.start;
    }
}
