package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * An RTMP message: a chunk header plus a body. Written as chunks of at most chunkSize body bytes,
 * the first with the header's own format and the rest as format 3.
 */
public abstract class Packet {
    public ChunkHeader header;

    public Packet(ChunkHeader header) {
        this.header = header;
    }

    public final ChunkHeader header() {
        return header;
    }

    public abstract MessageType getType();

    public abstract int getSize();

    public abstract void readPayload(InputStream inputStream) throws IOException;

    public abstract byte[] toBytes();

    /** The message body as written. */
    public final byte[] getPayload() {
        return toBytes();
    }

    /** The message header. */
    public final ChunkHeader getMetadata() {
        return header;
    }

    public final void writeChunks(OutputStream out, int chunkSize) throws IOException {
        byte[] body = toBytes();
        header.messageLength = body.length;
        header.messageTypeId = getType().id;
        int offset = 0;
        do {
            header.write(out, offset == 0 ? header.type : FrameType.TYPE_3);
            int n = Math.min(chunkSize, body.length - offset);
            out.write(body, offset, n);
            offset += n;
        } while (offset < body.length);
        out.flush();
    }

    /**
     * Reads the chunks of one message and parses its body. Returns null, with the body consumed,
     * for a type that has no packet class here.
     */
    public static Packet readChunks(InputStream in, int chunkSize, Map<Integer, ChunkHeader> previous) throws IOException {
        ChunkHeader header = ChunkHeader.read(in, previous);
        byte[] body = new byte[header.messageLength];
        int offset = 0;
        while (true) {
            byte[] part = new byte[Math.min(chunkSize, body.length - offset)];
            ContinuationHelpers.readFully(in, part);
            System.arraycopy(part, 0, body, offset, part.length);
            offset += part.length;
            if (offset >= body.length) {
                break;
            }
            // Each further chunk starts with its own (format 3) header.
            ChunkHeader.read(in, previous);
        }
        MessageType type = null;
        for (MessageType candidate : MessageType.values()) {
            if (candidate.id == header.messageTypeId) {
                type = candidate;
            }
        }
        Packet packet;
        if (type == MessageType.SET_CHUNK_SIZE) {
            packet = new ChunkSizeMessage(0);
        } else if (type == MessageType.ABORT) {
            packet = new AbortMessage(header);
        } else if (type == MessageType.ACKNOWLEDGEMENT) {
            packet = new AcknowledgementPacket(0);
        } else if (type == MessageType.USER_CONTROL) {
            packet = new UserControlMessage(UserControlType.STREAM_BEGIN, new EventData(0, -1));
        } else if (type == MessageType.WINDOW_ACKNOWLEDGEMENT_SIZE) {
            packet = new WindowAckSizeMessage(0, header.timestamp);
        } else if (type == MessageType.COMMAND_AMF0) {
            packet = new AmfCommandMessage("", 0, header.timestamp, header.streamId, new ChunkHeader(header.type, header.channel));
        } else {
            return null;
        }
        packet.header = header;
        packet.readPayload(new ByteArrayInputStream(body));
        return packet;
    }

    /**
     * Reads a body of length bytes from input for a caller on the app's frames, as many bytes per
     * readAvailable as it gives, then parses it. ByteContinuation keeps the place across a
     * suspension and re-enters with its sign bit set.
     */
    public final Object transferBytes(Codec input, int length, AbstractChildJob caller) {
        try {
            return readBody(input, length, caller);
        } catch (IOException e) {
            // Passed on unchanged; the frames declare no checked exceptions.
            throw Packet.<RuntimeException>rethrow(e);
        }
    }

    private Object readBody(Codec input, int length, AbstractChildJob caller) throws IOException {
        ByteContinuation frame;
        if (caller instanceof ByteContinuation resumed && resumed.owner == this && resumed.label < 0) {
            frame = resumed;
            frame.label &= Integer.MAX_VALUE;
            ResultHelper.throwOnFailure(frame.result);
            frame.position = advance(frame.position, frame.result);
        } else {
            frame = new ByteContinuation(this, caller);
            frame.state = input;
            frame.data = new byte[length];
            frame.length = length;
        }
        while (frame.position < frame.length) {
            frame.label = 1;
            Object count = frame.state.readAvailable(frame.data, frame.offset + frame.position, frame.length - frame.position, frame);
            if (count == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return count;
            }
            frame.label = 0;
            frame.position = advance(frame.position, count);
        }
        readPayload(new ByteArrayInputStream(frame.data, frame.offset, frame.length));
        return kotlin.Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int advance(int position, Object count) throws EOFException {
        int n = ((Number) count).intValue();
        if (n < 0) {
            throw new EOFException();
        }
        return position + n;
    }
}
