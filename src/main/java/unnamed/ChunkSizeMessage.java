/*
 * Carries the RTMP Set Chunk Size control message, whose four-byte payload readPayload parses on
 * receipt and toBytes produces for sending.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Set Chunk Size: the largest chunk body the sender uses from now on, as one 4-byte int (top bit
 * clear).
 */
public final class ChunkSizeMessage extends Packet {
    public int chunkSize;

    public ChunkSizeMessage(int chunkSize) {
        // RTMP sends its protocol control messages on chunk stream 2 with a format 0 header.
        super(new ChunkHeader(FrameType.TYPE_0, 2));
        this.chunkSize = chunkSize;
    }

    @Override
    public int getSize() {
        return 4;
    }

    @Override
    public MessageType getType() {
        return MessageType.SET_CHUNK_SIZE;
    }

    @Override
    public void readPayload(InputStream inputStream) throws IOException {
        // The mask drops the top bit, so a read word of 0x80001000 becomes a chunk size of 0x1000,
        // or 4096.
        this.chunkSize = ContinuationHelpers.readInt32(inputStream) & 0x7FFFFFFF;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ContinuationHelpers.writeIntTo(stream, chunkSize);
        return stream.toByteArray();
    }

    @Override
    public String toString() {
        return "SetChunkSize(chunkSize=" + chunkSize + ")";
    }
}
