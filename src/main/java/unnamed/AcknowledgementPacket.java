/*
 * An acknowledgement packet that carries one sequence number. readPayload fills the number from a
 * stream and toBytes writes it back out through the shared integer helpers. The header is fixed in
 * the constructor, so only the number differs between instances.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AcknowledgementPacket extends Packet {

    public int sequenceNumber;

    public AcknowledgementPacket(int sequenceNumber) {
        super(new ChunkHeader(FrameType.TYPE_0, 2));
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public final int getSize() {
        // The reported size is always 4, whatever sequence number the packet holds.
        return 4;
    }

    @Override
    public final MessageType getType() {
        return MessageType.ACKNOWLEDGEMENT;
    }

    @Override
    public final void readPayload(InputStream inputStream) throws IOException {
        // getClass() works as a null check: a null stream throws NullPointerException before
        // anything is read.
        inputStream.getClass();
        // This replaces any number the constructor set.
        this.sequenceNumber = ContinuationHelpers.readInt32(inputStream);
    }

    @Override
    public final byte[] toBytes() {
        byte[] byteArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ContinuationHelpers.writeIntTo(byteArrayOutputStream, this.sequenceNumber);
        byteArray = byteArrayOutputStream.toByteArray();
        // Null check on the array before it is returned.
        byteArray.getClass();
        return byteArray;
    }

    @Override
    public final String toString() {
        return AppUtil.concatIntAndTwoStrings(this.sequenceNumber, "Acknowledgement(sequenceNumber=", ")");
    }
}
