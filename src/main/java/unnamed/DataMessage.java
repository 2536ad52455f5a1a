/*
 * Builds, sizes, encodes and parses an AMF0 data message whose payload is a name string followed
 * by a list of values. The constructor stamps the timestamp and stream id into the chunk header it
 * is given. toBytes writes the name, then each value in list order, and readPayload rebuilds the
 * name and values from the same layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * An AMF0 data message: a name followed by its values, with no transaction id (the stream's
 * "@setDataFrame" "onMetaData" message).
 */
public final class DataMessage extends Packet {
    public String name;
    public final ArrayList<MessageCodec> values = new ArrayList<>();

    public DataMessage(String name, int timeStamp, int streamId, ChunkHeader header) {
        super(header);
        this.name = name;
        header.timestamp = timeStamp;
        header.streamId = streamId;
    }

    public void addValue(MessageCodec value) {
        values.add(value);
    }

    @Override
    public int getSize() {
        // The name and each value add one on top of their own size; for example, a name and two
        // values give the name's size plus both valueSizes plus 3.
        int size = new AmfString(name).size + 1;
        for (MessageCodec value : values) {
            size += value.valueSize() + 1;
        }
        return size;
    }

    @Override
    public MessageType getType() {
        return MessageType.DATA_AMF0;
    }

    @Override
    public void readPayload(InputStream inputStream) throws IOException {
        // Clearing first keeps values from a previous read out of this one.
        values.clear();
        MessageCodec first = ResultHelper.readAmfValue(inputStream);
        // A first value that is not an AmfString is dropped: the old name stays and that value is
        // not added to values.
        if (first instanceof AmfString) {
            name = ((AmfString) first).value;
        }
        // Reads until available() reports zero, so the stream must end where this payload ends.
        while (inputStream.available() > 0) {
            values.add(ResultHelper.readAmfValue(inputStream));
        }
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            AmfString nameValue = new AmfString(name);
            nameValue.writeHeader(stream);
            nameValue.writeTo(stream);
            for (MessageCodec value : values) {
                value.writeHeader(stream);
                value.writeTo(stream);
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return stream.toByteArray();
    }

    @Override
    public String toString() {
        return "Data(name='" + name + "', values=" + values + ")";
    }
}
