package unnamed;

import java.io.IOException;

/** Stream reading helpers of the HTTP/2 frame reader. */
public final class Streams {
    private Streams() {
    }

    /** Reads a 3-byte big-endian unsigned number, as the 24-bit frame length is written. */
    public static int readMedium(BufferedSource source) throws IOException {
        return (source.readByte() & 0xff) << 16 | (source.readByte() & 0xff) << 8 | (source.readByte() & 0xff);
    }
}
