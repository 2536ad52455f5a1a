package unnamed;

import java.io.InputStream;

/**
 * Wraps an FLV packet as an outgoing media message: kind 0 reports the audio type and any other
 * kind reports video. The header takes its channel, timestamp and message length from the packet,
 * and the header's second argument is 6 for kind 1 and 7 otherwise. The size and bytes come
 * straight from the packet; readPayload reads nothing.
 */
public final class AudioVideoFrame extends Packet {
    public final int kind;
    public final FlvPacket source;

    public AudioVideoFrame(FlvPacket flvPacket, int channel, int kind) {
        super(new ChunkHeader(FrameType.TYPE_0, kind == 1 ? 6 : 7));
        this.kind = kind;
        this.source = flvPacket;
        header().channel = channel;
        // The cast keeps only the low 32 bits of a timestamp that is larger than an int.
        header().timestamp = (int) flvPacket.timeStamp;
        header().messageLength = flvPacket.length;
    }

    @Override
    public final int getSize() {
        // Both branches return the packet's length, so the size does not depend on kind.
        switch (this.kind) {
            case 0:
                return this.source.length;
            default:
                return this.source.length;
        }
    }

    @Override
    public final MessageType getType() {
        switch (this.kind) {
            case 0:
                return MessageType.AUDIO;
            default:
                return MessageType.VIDEO;
        }
    }

    @Override
    public final void readPayload(InputStream inputstream) {
        // The frame data is not read from the stream.
    }

    @Override
    public final byte[] toBytes() {
        // The array returned is the packet's own buffer field, not a copy.
        switch (this.kind) {
            case 0:
                return this.source.buffer;
            default:
                return this.source.buffer;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return AppUtil.concatIntAndString(this.source.length, "Audio, size: ");
            default:
                return AppUtil.concatIntAndString(this.source.length, "Video, size: ");
        }
    }
}
