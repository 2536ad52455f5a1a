/*
 * Window acknowledgement size control message. Its payload is a single 32-bit integer, which
 * readPayload reads and toBytes writes through ContinuationHelpers. The constructor builds a
 * TYPE_0 chunk header and stamps it with the given timestamp.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WindowAckSizeMessage extends Packet {
    public int acknowledgementWindowSize;

    @Override
    public final int getSize() {
        // Must match the four bytes that toBytes writes and readPayload consumes.
        return 4;
    }

    @Override
    public final MessageType getType() {
        return MessageType.WINDOW_ACKNOWLEDGEMENT_SIZE;
    }

    @Override
    public final void readPayload(InputStream inputStream) throws IOException {
        inputStream.getClass();
        this.acknowledgementWindowSize = ContinuationHelpers.readInt32(inputStream);
    }

    @Override
    public final byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ContinuationHelpers.writeIntTo(byteArrayOutputStream, this.acknowledgementWindowSize);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArray.getClass();
        return byteArray;
    }

    @Override
    public final String toString() {
        return AppUtil.concatIntAndTwoStrings(this.acknowledgementWindowSize, "WindowAcknowledgementSize(acknowledgementWindowSize=", ")");
    }

    public WindowAckSizeMessage(int windowSize, int timestamp) {
        super(new ChunkHeader(FrameType.TYPE_0, 2));
        this.acknowledgementWindowSize = windowSize;
        header().timestamp = timestamp;
    }
}
