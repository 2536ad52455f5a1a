/*
 * writePing, writePong and writeClose go through writeControlFrame, which enforces the 125-byte
 * limit and sets FIN. writeMessageFrame sends each message as one final frame, deflated first when
 * permessage-deflate is on and the payload is large enough. Both paths end in writeFrame, which
 * builds the header, masks the payload, and writes and flushes the whole frame. writeClose sets
 * writerClosed, which stops every later frame. The lazily made Deflater keeps its window between
 * messages unless noContextTakeover is set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

/**
 * Writes client WebSocket frames (RFC 6455): every frame is masked with a fresh key from random.
 * With permessage-deflate, messages of at least minimumDeflateSize bytes are compressed and sent
 * with RSV1 set.
 */
public final class FrameWriter implements Closeable {
    /**
     * Compared against the last four compressed bytes to detect the sync-flush tail.
     */
    private static final byte[] EMPTY_DEFLATE_BLOCK = {0x00, 0x00, (byte) 0xff, (byte) 0xff};

    public final ByteSink sink;
    public final Random random;
    public final boolean perMessageDeflate;
    public final boolean noContextTakeover;
    public final long minimumDeflateSize;
    public boolean writerClosed;
    public Deflater deflater;

    public FrameWriter(ByteSink sink, Random random, boolean perMessageDeflate, boolean noContextTakeover, long minimumDeflateSize) {
        this.sink = sink;
        this.random = random;
        this.perMessageDeflate = perMessageDeflate;
        this.noContextTakeover = noContextTakeover;
        this.minimumDeflateSize = minimumDeflateSize;
    }

    public void writePing(ByteString payload) throws IOException {
        writeControlFrame(0x9, payload.data);
    }

    public void writePong(ByteString payload) throws IOException {
        writeControlFrame(0xA, payload.data);
    }

    /** Code 0 writes a close frame with no payload. */
    public void writeClose(int code, String reason) throws IOException {
        byte[] payload = new byte[0];
        // Code 0 with a null reason sends an empty payload. Code 0 with a reason fails the range
        // check below.
        if (code != 0 || reason != null) {
            if (code < 1000 || code >= 5000 || (code >= 1004 && code <= 1006) || (code >= 1015 && code <= 2999)) {
                throw new IllegalArgumentException("Invalid close code: " + code);
            }
            byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
            payload = new byte[2 + text.length];
            // Example: code 1000 and reason "bye" give 0x03 0xE8 followed by the three UTF-8
            // bytes.
            payload[0] = (byte) (code >>> 8);
            payload[1] = (byte) code;
            System.arraycopy(text, 0, payload, 2, text.length);
        }
        try {
            writeControlFrame(0x8, payload);
        } finally {
            // Set in finally, so even a failed close frame blocks all later writes.
            writerClosed = true;
        }
    }

    private void writeControlFrame(int opcode, byte[] payload) throws IOException {
        if (writerClosed) {
            throw new IOException("closed");
        }
        if (payload.length > 125) {
            throw new IllegalArgumentException("Payload size must be less than or equal to 125");
        }
        writeFrame(0x80 | opcode, payload);
    }

    /** opcode 1 is text, 2 binary. */
    public void writeMessageFrame(int opcode, ByteString data) throws IOException {
        if (writerClosed) {
            throw new IOException("closed");
        }
        int first = 0x80 | opcode;
        byte[] payload = data.data;
        // The size is compared before compression. A payload under minimumDeflateSize goes out as
        // is, without RSV1 (0x40).
        if (perMessageDeflate && payload.length >= minimumDeflateSize) {
            payload = deflate(payload);
            first |= 0x40;
        }
        writeFrame(first, payload);
    }

    private byte[] deflate(byte[] input) {
        if (deflater == null) {
            deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        }
        if (noContextTakeover) {
            deflater.reset();
        }
        deflater.setInput(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        do {
            // SYNC_FLUSH pushes out all input without ending the stream, so the next message can
            // continue it. A completely filled chunk may mean more output is pending, so the loop
            // repeats.
            n = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
            out.write(chunk, 0, n);
        } while (n == chunk.length);
        byte[] compressed = out.toByteArray();
        // A sync flush ends with an empty block, which the receiver appends back itself.
        int length = compressed.length;
        if (length >= 4 && Arrays.equals(Arrays.copyOfRange(compressed, length - 4, length), EMPTY_DEFLATE_BLOCK)) {
            return Arrays.copyOf(compressed, length - 4);
        }
        // No trailing empty block: finish with an empty stored block instead.
        byte[] closed = Arrays.copyOf(compressed, length + 1);
        closed[length] = 0x00;
        return closed;
    }

    private void writeFrame(int first, byte[] payload) throws IOException {
        // Capacity 14 covers the largest header: two bytes, an eight-byte length and the four-byte
        // mask.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(first);
        int length = payload.length;
        if (length <= 125) {
            // The second byte always has the mask bit 0x80 set. Example: a 300-byte payload gives
            // 0xFE, then 0x01 0x2C.
            frame.write(0x80 | length);
        } else if (length <= 0xffff) {
            frame.write(0x80 | 126);
            frame.write(length >>> 8);
            frame.write(length);
        } else {
            frame.write(0x80 | 127);
            // Eight big-endian bytes. Since length is an int, the upper four are always zero.
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) length >>> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        byte[] masked = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is XORed with key byte i mod 4, so the same key unmasks it.
            masked[i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        frame.write(masked, 0, length);
        // The frame reaches the sink as one write and is flushed immediately.
        sink.write(frame.toByteArray());
        sink.flush();
    }

    @Override
    public void close() {
        if (deflater != null) {
            // Releases the deflater's native resources; the sink is not closed here.
            deflater.end();
        }
    }
}
