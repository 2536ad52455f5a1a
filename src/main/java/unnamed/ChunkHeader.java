package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * RTMP chunk header: format, chunk stream id (channel), timestamp, message length, message type
 * id and message stream id.
 */
public final class ChunkHeader {
    public FrameType type;
    public int channel;
    public int timestamp;
    public int messageLength;
    public int messageTypeId;
    public int streamId;
    /** The last timestamp field on this chunk stream was 0xFFFFFF, so a 4-byte field followed it. */
    public boolean extended;

    public ChunkHeader(FrameType type, int channel) {
        this.type = type;
        this.channel = channel;
    }

    /**
     * Writes the basic header and the message header of the given format. Timestamps from
     * 0xFFFFFF up go in a 4-byte extended field.
     */
    public void write(OutputStream out, FrameType format) throws IOException {
        int fmt = format.format << 6;
        if (channel < 64) {
            out.write(fmt | channel);
        } else if (channel < 320) {
            out.write(fmt);
            out.write(channel - 64);
        } else {
            out.write(fmt | 1);
            out.write((channel - 64) & 0xFF);
            out.write((channel - 64) >>> 8);
        }
        boolean extended = timestamp >= 0xFFFFFF;
        if (format != FrameType.TYPE_3) {
            writeUInt24(out, extended ? 0xFFFFFF : timestamp);
            if (format == FrameType.TYPE_0 || format == FrameType.TYPE_1) {
                writeUInt24(out, messageLength);
                out.write(messageTypeId);
            }
            if (format == FrameType.TYPE_0) {
                // The message stream id is little-endian.
                out.write(streamId);
                out.write(streamId >>> 8);
                out.write(streamId >>> 16);
                out.write(streamId >>> 24);
            }
        }
        if (extended) {
            out.write(ContinuationHelpers.int32ToBytes(timestamp));
        }
    }

    /**
     * Reads one chunk header. Formats 1 to 3 take the missing fields from the last header seen on
     * the same channel, which previous keeps; formats 1 and 2 carry a timestamp delta.
     */
    public static ChunkHeader read(InputStream in, Map<Integer, ChunkHeader> previous) throws IOException {
        int basic = readByte(in);
        FrameType format = FrameType.values()[basic >>> 6];
        int channel = basic & 0x3F;
        if (channel == 0) {
            channel = readByte(in) + 64;
        } else if (channel == 1) {
            int low = readByte(in);
            channel = (readByte(in) << 8) + low + 64;
        }
        ChunkHeader last = previous.get(channel);
        ChunkHeader header = new ChunkHeader(format, channel);
        if (last != null) {
            header.timestamp = last.timestamp;
            header.messageLength = last.messageLength;
            header.messageTypeId = last.messageTypeId;
            header.streamId = last.streamId;
            header.extended = last.extended;
        } else if (format != FrameType.TYPE_0) {
            throw new IOException("No previous header on chunk stream " + channel);
        }
        int time = 0;
        if (format != FrameType.TYPE_3) {
            time = readUInt24(in);
            if (format == FrameType.TYPE_0 || format == FrameType.TYPE_1) {
                header.messageLength = readUInt24(in);
                header.messageTypeId = readByte(in);
            }
            if (format == FrameType.TYPE_0) {
                header.streamId = readByte(in) | readByte(in) << 8 | readByte(in) << 16 | readByte(in) << 24;
            }
            header.extended = time == 0xFFFFFF;
            if (header.extended) {
                time = ContinuationHelpers.readInt32(in);
            }
            header.timestamp = format == FrameType.TYPE_0 ? time : header.timestamp + time;
        } else if (header.extended) {
            // A format 3 chunk repeats the extended timestamp field of the header it continues
            // (a small delta after a large timestamp has none).
            ContinuationHelpers.readInt32(in);
        }
        previous.put(channel, header);
        return header;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("End of stream");
        }
        return b;
    }

    private static int readUInt24(InputStream in) throws IOException {
        return readByte(in) << 16 | readByte(in) << 8 | readByte(in);
    }

    private static void writeUInt24(OutputStream out, int value) throws IOException {
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    @Override
    public String toString() {
        return "Header(type=" + type + ", channel=" + channel + ", timestamp=" + timestamp + ", messageLength=" + messageLength + ", messageTypeId=" + messageTypeId + ", streamId=" + streamId + ")";
    }
}
