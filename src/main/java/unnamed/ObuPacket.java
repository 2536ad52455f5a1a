/*
 * Holds three byte arrays whose equality, hash and text form follow their contents rather than the
 * array references.
 */
package unnamed;

import java.util.Arrays;

public final class ObuPacket {
    public final byte[] header;
    public final byte[] leb128;
    public final byte[] data;

    public ObuPacket(byte[] header, byte[] leb128, byte[] data) {
        this.header = header;
        this.leb128 = leb128;
        this.data = data;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObuPacket)) {
            return false;
        }
        ObuPacket candidate = (ObuPacket) other;
        // Two packets are equal when all three arrays match element by element; a null array
        // matches only null.
        return Arrays.equals(this.header, candidate.header) &&
                Arrays.equals(this.leb128, candidate.leb128) &&
                Arrays.equals(this.data, candidate.data);
    }

    @Override
    public final int hashCode() {
        // Combines content hashes as (header * 31 + leb128) * 31 + data, so equal packets hash
        // alike.
        return Arrays.hashCode(this.data) + ((Arrays.hashCode(this.leb128) + (Arrays.hashCode(this.header) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Each array prints as its bracketed element list, and the three lists are joined into an
        // Obu(...) text.
        String headerStr = Arrays.toString(this.header);
        String leb128Str = Arrays.toString(this.leb128);
        String dataStr = Arrays.toString(this.data);

        return AppUtil.appendTwoStrings(
                new StringBuilder("Obu(header=")
                        .append(headerStr)
                        .append(", leb128=")
                        .append(leb128Str)
                        .append(", data="),
                dataStr,
                ")"
        );
    }
}
