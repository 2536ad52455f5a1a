package unnamed;

import java.nio.ByteBuffer;

/**
 * One encoded media frame queued for sending: its bytes, its codec buffer info and its kind.
 */
public final class Frame {
    public final ByteBuffer buffer;
    public final FrameInfo info;
    public final AudioVideoKind type;

    public Frame(ByteBuffer buffer, FrameInfo info, AudioVideoKind type) {
        this.buffer = buffer;
        this.info = info;
        this.type = type;
    }

    @Override
    public String toString() {
        return "Frame(buffer=" + buffer + ", info=" + info + ", type=" + type + ")";
    }
}
