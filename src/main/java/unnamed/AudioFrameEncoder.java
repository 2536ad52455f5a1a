/*
 * Wraps each audio frame as an FLV audio packet. It slices the frame's region out of its buffer
 * and puts one header byte, built from the current sample bit depth, in front of the data. The
 * timestamp is divided by 1000 and the packet goes to the callback. process returns the callback's
 * suspension marker when it suspends, and Unit otherwise.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import java.nio.ByteBuffer;

public final class AudioFrameEncoder
extends ResultHelper {
    public SoundBitDepth codec;
    /**
     * Reused on every call, so each packet copies it instead of keeping a reference.
     */
    public final byte[] header;

    public AudioFrameEncoder() {
        header = new byte[1];
        codec = SoundBitDepth.SND_16_BIT;
    }

    /**
     * A no-op; activation does not change how frames are encoded.
     */
    @Override
    public final void setActive(boolean bl) {
    }

    @Override
    public final Object process(Frame frame, BiCallback biCallback, Connector continuation) {
        ByteBuffer data = frame.buffer;
        FrameInfo frameInfo = frame.info;
        ByteBuffer buffer = ContinuationHelpers.sliceRegion(data, frameInfo);
        // Header byte: fixed audio flags plus the sample size bit.
        byte flags = (byte) (this.codec.value << 1 | 0x70);
        byte[] header = this.header;
        header[0] = flags;
        int size = buffer.remaining() + header.length;
        byte[] bytes = new byte[size];
        // The data fills the slots after the header first. The header is then copied into slot 0;
        // the two regions do not overlap, so the order is free.
        buffer.get(bytes, header.length, buffer.remaining());
        System.arraycopy(header, 0, bytes, 0, header.length);
        // Integer division truncates, for example 2,500,999 becomes 2500.
        long timestamp = frameInfo.timestamp / 1000L;
        Object result = biCallback.apply(new FlvPacket(bytes, timestamp, size, AudioVideoKind.AUDIO), continuation);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) return result;
        return Unit.INSTANCE;
    }
}
