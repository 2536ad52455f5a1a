package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Packet whose only body is one int sequence number; getSize reports 4 for that int.
 */
public final class AcknowledgementPacket extends Packet {

    public int sequenceNumber;

    public AcknowledgementPacket(int sequenceNumber) {
        super(new FrameSource2(FrameType.TYPE_0, 2));
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public final int getSize() {
        return 4;
    }

    @Override
    public final PacketType getType() {
        return PacketType.ACKNOWLEDGEMENT;
    }

    @Override
    public final void readFrom(InputStream inputStream) throws IOException {
        // getClass() here only forces a NullPointerException on a null stream before any read.
        inputStream.getClass();
        this.sequenceNumber = ContinuationHelpers.readInt(inputStream);
    }

    @Override
    public final byte[] serialize() {
        byte[] byteArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ContinuationHelpers.writeInt(byteArrayOutputStream, this.sequenceNumber);
        byteArray = byteArrayOutputStream.toByteArray();
        byteArray.getClass();
        return byteArray;
    }

    @Override
    public final String toString() {
        return AppUtil.concatIntAndTwoStrings(this.sequenceNumber, "Acknowledgement(sequenceNumber=", ")");
    }
}
