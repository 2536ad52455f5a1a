/*
 * Packet for a user control message: a 2-byte type code, a 4-byte value, and for SET_BUFFER_LENGTH
 * a second 4-byte buffer length. The constructor builds an outgoing message and works out its size
 * up front. readPayload fills type and event from a stream, counting the bytes it consumes, and
 * toBytes writes the same layout back. bodySize tracks that byte length for getSize.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UserControlMessage extends Packet {
    public UserControlType type;
    public EventData event;
    public int bodySize;

    public UserControlMessage(UserControlType userControlType, EventData eventData) {
        super(new ChunkHeader(FrameType.TYPE_0, 2));
        userControlType.getClass();
        eventData.getClass();
        this.type = userControlType;
        this.event = eventData;
        // 6 bytes: 2 for the type code and 4 for the value, plus 4 when a buffer length is set.
        this.bodySize = eventData.bufferLength != -1 ? 10 : 6;
    }

    @Override
    public final int getSize() {
        return this.bodySize;
    }

    @Override
    public final MessageType getType() {
        return MessageType.USER_CONTROL;
    }

    @Override
    public final void readPayload(InputStream inputStream) throws IOException {
        EventData eventData;
        inputStream.getClass();
        // bodySize restarts at zero and grows after each field, so for SET_BUFFER_LENGTH it ends
        // at 2 + 4 + 4 = 10.
        this.bodySize = 0;
        int readUnsignedShort = ContinuationHelpers.readUnsignedShort(inputStream);
        EnumEntryList entries = UserControlType.entries;
        entries.getClass();
        // The type code is matched by a linear scan over UserControlType.entries; the first entry
        // whose code equals the value read wins, and no match leaves candidate null.
        EntryIterator iterator = new EntryIterator(0, entries);
        Object candidate;
        do {
            if (!iterator.hasNext()) {
                candidate = null;
                break;
            }
            candidate = iterator.next();
        } while (((UserControlType) candidate).code != readUnsignedShort);
        UserControlType userControlType = (UserControlType) candidate;
        if (userControlType != null) {
            this.type = userControlType;
            this.bodySize += 2;
            int readInt = ContinuationHelpers.readInt32(inputStream);
            this.bodySize += 4;
            // Only SET_BUFFER_LENGTH carries a second value
            if (this.type == UserControlType.SET_BUFFER_LENGTH) {
                int bufferLength = ContinuationHelpers.readInt32(inputStream);
                this.bodySize += 4;
                eventData = new EventData(readInt, bufferLength);
            } else {
                eventData = new EventData(readInt, -1);
            }
            this.event = eventData;
            return;
        }
        // An unknown code is reported through throwIoError with the code in the message, and type
        // and event keep their previous values.
        RequestHandler2.throwIoError(AppUtil.concatIntAndString(readUnsignedShort, "unknown user control type: "));
    }

    @Override
    public final byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ContinuationHelpers.writeShortTo(byteArrayOutputStream, this.type.code);
        ContinuationHelpers.writeIntTo(byteArrayOutputStream, this.event.data);
        int bufferLength = this.event.bufferLength;
        // The -1 sentinel, not the type, decides whether a buffer length is written, matching the
        // size rule in the constructor.
        if (bufferLength != -1) {
            ContinuationHelpers.writeIntTo(byteArrayOutputStream, bufferLength);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArray.getClass();
        return byteArray;
    }

    @Override
    public final String toString() {
        UserControlType type = this.type;
        EventData event = this.event;
        int bodySize = this.bodySize;
        return "UserControl(type=" + type + ", event=" + event + ", bodySize=" + bodySize + ")";
    }
}
