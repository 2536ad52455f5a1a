package unnamed;

import java.nio.ByteBuffer;

/**
 * Codec config carried in one buffer: kind 1 holds the first buffer as given, kind 0 the buffer
 * converted by ContinuationHelpers.toCodecBuffer.
 */
public final class SingleBufferConfig {
    public final int kind;
    public ByteBuffer payload;

    public SingleBufferConfig(int kind) {
        this.kind = kind;
    }
}
