/*
 * Holds one FLV packet as bytes, a timestamp, a length and an audio or video kind, with equality,
 * hashing and text that use the array's contents rather than its identity.
 */
package unnamed;

import java.util.Arrays;

public final class FlvPacket {

    public final byte[] buffer;
    public final long timeStamp;
    /**
     * Kept separately from buffer.length; nothing here checks that the two agree.
     */
    public final int length;
    public final AudioVideoKind type;

    public FlvPacket(byte[] bytes, long timeStamp, int length, AudioVideoKind type) {
        this.buffer = bytes;
        this.timeStamp = timeStamp;
        this.length = length;
        this.type = type;
    }

    /**
     * Empty audio packet with zero timestamp and zero length.
     */
    public FlvPacket() {
        this(new byte[0], 0L, 0, AudioVideoKind.AUDIO);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FlvPacket)) return false;
        FlvPacket other = (FlvPacket) obj;
        return Arrays.equals(buffer, other.buffer)
                && timeStamp == other.timeStamp
                && length == other.length
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int bufferHash = Arrays.hashCode(buffer);
        // Folds each field in with the usual multiply-by-31 step, covering the same fields that
        // equals compares.
        bufferHash = (bufferHash * 31 + Long.hashCode(timeStamp)) * 31 + Integer.hashCode(length);
        return bufferHash * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return "FlvPacket(buffer=" + Arrays.toString(buffer)
                + ", timeStamp=" + timeStamp
                + ", length=" + length
                + ", type=" + type + ")";
    }
}
