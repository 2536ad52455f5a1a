/*
 * Writes one long into a buffer writer as eight big-endian bytes, acting as a Transformer applied
 * to the writer.
 */
package unnamed;

import kotlin.Unit;

public final class LongEncoder
implements Transformer {
    public final long value;

    // Writes the value as 8 big-endian bytes.
    @Override
    public final Object apply(Object object) {
        BufferWriter writer = (BufferWriter) object;
        writer.getClass();
        // Bytes go straight into the segment's array starting at limit, relying on
        // writableSegment(8) to leave room for eight of them. For example, 0x0102030405060708
        // fills bytes 01 through 08 in order.
        BufferSegment bufferSegment = writer.writableSegment(8);
        byte[] data = bufferSegment.data;
        int limit = bufferSegment.limit;
        long value = this.value;
        data[limit] = (byte) (int) (value >>> 56 & 0xFFL);
        data[limit + 1] = (byte) (int) (value >>> 48 & 0xFFL);
        data[limit + 2] = (byte) (int) (value >>> 40 & 0xFFL);
        data[limit + 3] = (byte) (int) (value >>> 32 & 0xFFL);
        data[limit + 4] = (byte) (int) (value >>> 24 & 0xFFL);
        data[limit + 5] = (byte) (int) (value >>> 16 & 0xFFL);
        data[limit + 6] = (byte) (int) (value >>> 8 & 0xFFL);
        data[limit + 7] = (byte) (int) (value & 0xFFL);
        // The segment limit and the writer size both advance by 8, so the segment and the writer's
        // total stay in step.
        bufferSegment.limit = limit + 8;
        writer.size += 8L;
        return Unit.INSTANCE;
    }

    public LongEncoder(long value) {
        this.value = value;
    }
}
