/*
 * Each call to processNextFrame starts with readHeader, which stores the header in the shared
 * fields opcode, fin, compressed and frameLength. readControlFrame or readMessage then consumes
 * exactly frameLength bytes through readPayload. Each later readHeader overwrites those fields, so
 * readMessage copies the first frame's opcode and compression flag before it reads more fragments.
 * A received close frame sets closed, and any header read after that throws. The Inflater is
 * reused across messages, and close releases it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads server WebSocket frames (RFC 6455) and hands each control frame and each whole message to
 * the connection. Server frames are never masked. With permessage-deflate, a message whose first
 * frame has RSV1 set is inflated.
 */
public final class FrameReader implements Closeable {
    /**
     * This is the tail of a sync-flushed deflate stream. permessage-deflate senders leave it off,
     * so inflate appends it back before decompressing.
     */
    private static final byte[] EMPTY_DEFLATE_BLOCK = {0x00, 0x00, (byte) 0xff, (byte) 0xff};

    public final ByteSourceReader source;
    public final WebSocketConnection callback;
    public final boolean perMessageDeflate;
    public final boolean noContextTakeover;
    /**
     * Set once a close frame has been read; readHeader refuses to read past it.
     */
    public boolean closed;
    public Inflater inflater;

    // The header of the frame being read.
    private int opcode;
    private boolean fin;
    private boolean compressed;
    private long frameLength;

    public FrameReader(ByteSource source, WebSocketConnection callback, boolean perMessageDeflate, boolean noContextTakeover) {
        this.source = source instanceof ByteSourceReader ? (ByteSourceReader) source : new ByteSourceReader(source);
        this.callback = callback;
        this.perMessageDeflate = perMessageDeflate;
        this.noContextTakeover = noContextTakeover;
    }

    /** Reads one control frame, or one whole message with any control frames inside it. */
    public void processNextFrame() throws IOException {
        readHeader();
        // Lower opcodes go to readMessage, which accepts only text (0x1) or binary (0x2) as the
        // first frame of a message.
        if (opcode >= 0x8) {
            readControlFrame();
        } else {
            readMessage();
        }
    }

    private void readHeader() throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        int b0 = source.readByte() & 0xff;
        opcode = b0 & 0x0f;
        fin = (b0 & 0x80) != 0;
        boolean rsv1 = (b0 & 0x40) != 0;
        // Mask 0x30 covers RSV2 and RSV3, which are never allowed. RSV1 (0x40) is allowed only on
        // data frames when permessage-deflate is on.
        if ((b0 & 0x30) != 0) {
            throw new ProtocolException("Unexpected rsv2 or rsv3 flag");
        }
        if (opcode >= 0x8) {
            if (!fin) {
                throw new ProtocolException("Control frames must be final.");
            }
            if (rsv1) {
                throw new ProtocolException("Unexpected rsv1 flag");
            }
        } else if (rsv1) {
            if (!perMessageDeflate) {
                throw new ProtocolException("Unexpected rsv1 flag");
            }
            compressed = true;
        } else if (opcode != 0) {
            compressed = false;
        }
        int b1 = source.readByte() & 0xff;
        if ((b1 & 0x80) != 0) {
            throw new ProtocolException("Server-sent frames must not be masked.");
        }
        frameLength = b1 & 0x7f;
        // Example: second byte 0x7E followed by 0x01 0x2C gives a length of 300, read as an
        // unsigned 16-bit value.
        if (frameLength == 126) {
            frameLength = source.readShort() & 0xffffL;
        } else if (frameLength == 127) {
            frameLength = source.readLong();
            // An eight-byte length with its top bit set reads as negative here and is rejected.
            if (frameLength < 0) {
                throw new ProtocolException("Frame length 0x" + Long.toHexString(frameLength) + " > 0x7FFFFFFFFFFFFFFF");
            }
        }
        if (opcode >= 0x8 && frameLength > 125) {
            throw new ProtocolException("Control frame must be less than 125B.");
        }
    }

    private byte[] readPayload() throws IOException {
        // The payload goes into one byte array, so a length above Integer.MAX_VALUE cannot be held
        // and fails here.
        if (frameLength > Integer.MAX_VALUE) {
            throw new ProtocolException("Frame too large: " + frameLength);
        }
        byte[] payload = new byte[(int) frameLength];
        source.readFully(payload);
        return payload;
    }

    private void readControlFrame() throws IOException {
        byte[] payload = readPayload();
        switch (opcode) {
            case 0x9 -> callback.onReadPing(new ByteString(payload));
            case 0xA -> callback.onReadPong(new ByteString(payload));
            case 0x8 -> {
                // 1005 is what an empty close payload reports. The range check below rejects it
                // when it arrives on the wire.
                int code = 1005;
                String reason = "";
                if (payload.length == 1) {
                    throw new ProtocolException("Malformed close payload length of 1.");
                }
                if (payload.length >= 2) {
                    // The code is big-endian from the first two bytes, e.g. 0x03 0xE8 gives 1000;
                    // the remaining bytes are the UTF-8 reason.
                    code = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);
                    if (code < 1000 || code >= 5000 || (code >= 1004 && code <= 1006) || (code >= 1015 && code <= 2999)) {
                        throw new ProtocolException("Invalid close code: " + code);
                    }
                    reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                }
                callback.onReadClose(code, reason);
                closed = true;
            }
            default -> throw new ProtocolException("Unknown control opcode: " + Integer.toHexString(opcode));
        }
    }

    private void readMessage() throws IOException {
        // Copied because readHeader on later fragments overwrites opcode and compressed.
        int messageOpcode = opcode;
        if (messageOpcode != 0x1 && messageOpcode != 0x2) {
            throw new ProtocolException("Unknown opcode: " + Integer.toHexString(messageOpcode));
        }
        boolean messageCompressed = compressed;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            if (closed) {
                throw new IOException("closed");
            }
            message.write(readPayload());
            if (fin) {
                break;
            }
            // Control frames may come between the fragments of a message.
            readHeader();
            // Each interleaved control frame is handled as it arrives. After a close frame the
            // next readHeader throws, so the partial message is never delivered.
            while (opcode >= 0x8) {
                readControlFrame();
                readHeader();
            }
            if (opcode != 0x0) {
                throw new ProtocolException("Expected continuation opcode. Got: " + Integer.toHexString(opcode));
            }
        }
        byte[] bytes = message.toByteArray();
        // Only the first frame's RSV1 decides compression for the whole message.
        if (messageCompressed) {
            bytes = inflate(bytes);
        }
        if (messageOpcode == 0x1) {
            callback.onReadMessage(new String(bytes, StandardCharsets.UTF_8));
        } else {
            callback.onReadMessage(new ByteString(bytes));
        }
    }

    private byte[] inflate(byte[] input) throws IOException {
        if (inflater == null) {
            // true selects raw deflate with no zlib header or checksum, the form
            // permessage-deflate sends.
            inflater = new Inflater(true);
        }
        if (noContextTakeover) {
            // With noContextTakeover the sender starts each message fresh, so the window from
            // earlier messages is dropped.
            inflater.reset();
        }
        byte[] withTail = new byte[input.length + 4];
        System.arraycopy(input, 0, withTail, 0, input.length);
        System.arraycopy(EMPTY_DEFLATE_BLOCK, 0, withTail, input.length, 4);
        inflater.setInput(withTail);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (true) {
                // Output is drained 8192 bytes at a time. A call that yields nothing ends the loop
                // once the inflater needs input, has finished, or needs a dictionary.
                int n = inflater.inflate(chunk);
                if (n > 0) {
                    out.write(chunk, 0, n);
                } else if (inflater.needsInput() || inflater.finished() || inflater.needsDictionary()) {
                    break;
                }
            }
        } catch (DataFormatException e) {
            throw new ProtocolException("Invalid deflate data: " + e.getMessage());
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        if (inflater != null) {
            // Releases the inflater's native resources; the source is not closed here.
            inflater.end();
        }
    }
}
