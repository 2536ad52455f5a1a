/*
 * Represents an AMF0 command message made of a name string, a numeric transaction id and a list of
 * further AMF values. bodySize tracks the encoded body length. The constructor, addArgument and
 * readPayload copy it into the chunk header's messageLength, which keeps the header in step with
 * the arguments. readPayload fills the fields from a stream, toBytes writes them back in the same
 * order, and findStringProperty searches the object arguments for a string property.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class AmfCommandMessage
        extends Packet {
    public int bodySize;
    public final ArrayList arguments;
    public final int streamId;
    public final int timeStamp;
    public String name;
    public int transactionId;

    public AmfCommandMessage(String name, int transactionId, int timeStamp, int streamId, ChunkHeader chunkHeader) {
        super(chunkHeader);
        this.name = name;
        this.transactionId = transactionId;
        this.timeStamp = timeStamp;
        this.streamId = streamId;
        this.arguments = new ArrayList();
        this.header().timestamp = timeStamp;
        this.header().streamId = streamId;
        String currentName = this.name;
        byte[] nameBytes = currentName.getBytes(StandardCharsets.UTF_8);
        // bodySize is still 0 here, so the result covers the name and the transaction number. The
        // name costs 1 type byte, 2 length bytes and its UTF-8 bytes; the number costs 1 type byte
        // and an 8-byte double. For the name "connect" that is 7 + 3 + 0 + 9 = 19.
        this.bodySize = nameBytes.length + 3 + this.bodySize + 9;
        this.header().messageLength = this.bodySize;
    }

    @Override
    public void readPayload(InputStream inputStream) throws IOException {
        // Reset so that a reused message keeps no arguments or size from an earlier read.
        this.arguments.clear();
        this.bodySize = 0;
        MessageCodec amfSerializable = ResultHelper.readAmfValue(inputStream);
        if (amfSerializable instanceof AmfString) {
            this.name = ((AmfString)amfSerializable).value;
        }
        // Each value costs its valueSize plus 1 for its type marker byte. If the first value is
        // not an AmfString, the name stays as it was, but the value's size still counts.
        this.bodySize += amfSerializable.valueSize() + 1;
        // A body holding only the name stops here, leaving transactionId and messageLength
        // unchanged.
        if (this.bodySize >= this.header().messageLength) {
            return;
        }
        amfSerializable = ResultHelper.readAmfValue(inputStream);
        if (amfSerializable instanceof AmfNumber) {
            // The AMF number is a double, and the cast truncates any fraction, so 2.9 becomes 2.
            this.transactionId = (int)((AmfNumber)amfSerializable).value;
        }
        this.bodySize += amfSerializable.valueSize() + 1;
        // Reads arguments until the counted size reaches messageLength; a value that runs past it
        // leaves bodySize above messageLength.
        while (this.bodySize < this.header().messageLength) {
            amfSerializable = ResultHelper.readAmfValue(inputStream);
            this.arguments.add(amfSerializable);
            this.bodySize += amfSerializable.valueSize() + 1;
        }
        // Writes back the size actually consumed, which differs from the header only when the last
        // value ran past it.
        this.header().messageLength = this.bodySize;
    }

    /**
     * Looks through the AmfObject arguments in order and returns the first property named propName
     * whose value is an AmfString. An object that holds the key with a non-string value is passed
     * over, and the search moves to the next object. Returns the empty string when nothing matches
     * or the matched string's value is null. Every property key is cast to AmfString.
     */
    public final String findStringProperty(String propName) {
        ArrayList objects = new ArrayList();
        for (Object argument : this.arguments) {
            if (argument instanceof AmfObject) {
                objects.add(argument);
            }
        }
        AmfString found = null;
        for (Object object : objects) {
            AmfObject amfObject = (AmfObject)object;
            MessageCodec value = null;
            Iterator iterator = amfObject.properties.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (Objects.equals(((AmfString)entry.getKey()).value, propName)) {
                    value = (MessageCodec)entry.getValue();
                    break;
                }
            }
            if (value instanceof AmfString) {
                found = (AmfString)value;
                break;
            }
        }
        if (found != null && found.value != null) {
            return found.value;
        }
        return "";
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            String currentName = this.name;
            Charset charset = StandardCharsets.UTF_8;
            byte[] nameBytes = currentName.getBytes(charset);
            int length = nameBytes.length;
            // Marker 2 precedes the name, whose UTF-8 byte count is written as a two-byte length.
            byteArrayOutputStream.write(2);
            ContinuationHelpers.writeShortTo(byteArrayOutputStream, length);
            byte[] encodedName = currentName.getBytes(charset);
            byteArrayOutputStream.write(encodedName);
            double transaction = this.transactionId;
            // Marker 0 precedes the transaction id, which is written as the 8 raw bits of a double
            // in ByteBuffer's default big-endian order.
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteBuffer.allocate(8).putLong(Double.doubleToRawLongBits(transaction)).array());
            for (Object argument : this.arguments) {
                MessageCodec amfSerializable = (MessageCodec)argument;
                // Each argument writes its own type marker and then its value.
                amfSerializable.writeHeader(byteArrayOutputStream);
                amfSerializable.writeTo(byteArrayOutputStream);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable thrown) {
            // Rethrows any IOException from the stream writes without the method declaring it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getSize() {
        return this.bodySize;
    }

    /**
     * Keeps bodySize and the header length in step; each added value counts valueSize plus 1 for
     * its marker.
     */
    public final void addArgument(MessageCodec amfSerializable) {
        this.arguments.add(amfSerializable);
        this.bodySize += amfSerializable.valueSize() + 1;
        this.header().messageLength = this.bodySize;
    }

    @Override
    public MessageType getType() {
        return MessageType.COMMAND_AMF0;
    }

    @Override
    public String toString() {
        return "Command(name='" + this.name + "', transactionId=" + this.transactionId + ", timeStamp=" + this.timeStamp + ", streamId=" + this.streamId + ", data=" + this.arguments + ", bodySize=" + this.bodySize + ")";
    }

    /**
     * The unchecked cast lets a checked exception leave a method that does not declare it, so the
     * caller's throw statement is never reached.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
