/*
 * Holds one AMF0 number and converts it between a double and the eight value bytes that follow the
 * marker. The marker itself comes from getHeader and is not read or written here.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * AMF0 number: an 8-byte big-endian IEEE double.
 */
public final class AmfNumber extends MessageCodec {
    public double value;

    public AmfNumber(double value) {
        this.value = value;
    }

    @Override
    public int valueSize() {
        return 8;
    }

    @Override
    public AmfType getHeader() {
        return AmfType.NUMBER;
    }

    @Override
    public void readFrom(InputStream stream) throws IOException {
        byte[] raw = new byte[8];
        ContinuationHelpers.readFully(stream, raw);
        this.value = Double.longBitsToDouble(ByteBuffer.wrap(raw).getLong());
    }

    @Override
    public void writeTo(ByteArrayOutputStream stream) throws IOException {
        // ByteBuffer is big-endian by default, so the bytes go out in network order. Raw bits keep
        // a NaN's exact pattern when it is written back.
        stream.write(ByteBuffer.allocate(8).putLong(Double.doubleToRawLongBits(value)).array());
    }

    @Override
    public String toString() {
        return "AmfNumber value: " + value;
    }
}
