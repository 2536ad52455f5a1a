/*
 * Static helpers for chained byte chunks: a lowercase hex digit table, a table of decimal
 * digit-count limits, a byte comparison that walks across chunk boundaries, and a line reader that
 * drops an LF or CRLF ending.
 */
package unnamed;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

public abstract class BufferUtils {
    public static final byte[] HEX_DIGITS;
    public static final long[] DECIMAL_LIMITS;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        HEX_DIGITS = bytes;
        // Entry i is the largest value with i decimal digits (9 for 1, 99 for 2), with -1 at index
        // 0 and Long.MAX_VALUE at index 19.
        DECIMAL_LIMITS = new long[]{-1, 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999,
                999999999, 9999999999L, 99999999999L, 999999999999L, 9999999999999L,
                99999999999999L, 999999999999999L, 9999999999999999L, 99999999999999999L,
                999999999999999999L, Long.MAX_VALUE};
    }

    /**
     * Requires at least bytesLimit - bytesOffset bytes from pos onward along the chain, since next
     * links are followed without an end test.
     */
    public static final boolean rangeEquals(ByteChunk segment, int pos, byte[] bytes, int bytesOffset, int bytesLimit) {
        int segmentEnd = segment.end;
        byte[] data = segment.buffer;
        int index = bytesOffset;
        while (index < bytesLimit) {
            // Continue in the next chunk once the current one is exhausted
            if (pos == segmentEnd) {
                segment = segment.next;
                data = segment.buffer;
                pos = segment.start;
                segmentEnd = segment.end;
            }
            if (data[pos] != bytes[index]) {
                return false;
            }
            index++;
            pos++;
        }
        return true;
    }

    /**
     * newlineIndex is the offset of the '\n'. Example: for ab\r\n it is 3 and byte 2 is '\r', so
     * ab is read and 2 bytes skipped; for ab\n it is 2, so ab is read and 1 byte skipped.
     */
    public static final String readLine(long newlineIndex, ByteChunkBuffer buffer2) throws EOFException {
        if (newlineIndex > 0) {
            long beforeNewline = newlineIndex - 1;
            // Drop a trailing '\r' together with the '\n'
            if (buffer2.getByte(beforeNewline) == 13) {
                String line = buffer2.readString(beforeNewline, StandardCharsets.UTF_8);
                buffer2.skip(2);
                return line;
            }
        }
        String line = buffer2.readString(newlineIndex, StandardCharsets.UTF_8);
        buffer2.skip(1);
        return line;
    }
}
