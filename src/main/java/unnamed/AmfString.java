/*
 * Holds one AMF0 short string as text, together with size, the number of bytes it takes after the
 * marker: a two-byte length plus the UTF-8 bytes. Both the constructor and readFrom set size, so
 * it matches whichever way the value was made.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 short string: a 2-byte length and UTF-8 bytes. size counts both. Used as AmfObject keys,
 * so equality is by value.
 */
public final class AmfString extends MessageCodec {
    public String value;
    public int size;

    public AmfString(String value) {
        this.value = value;
        // The size counts UTF-8 bytes, not chars. For example, new AmfString("中") has size 2 + 3 =
        // 5.
        this.size = 2 + value.getBytes(StandardCharsets.UTF_8).length;
    }

    public AmfString() {
        this("");
    }

    @Override
    public int valueSize() {
        return size;
    }

    @Override
    public AmfType getHeader() {
        return AmfType.STRING;
    }

    @Override
    public void readFrom(InputStream stream) throws IOException {
        int length = ContinuationHelpers.readUnsignedShort(stream);
        byte[] bytes = new byte[length];
        ContinuationHelpers.readFully(stream, bytes);
        this.value = new String(bytes, StandardCharsets.UTF_8);
        this.size = 2 + length;
    }

    @Override
    public void writeTo(ByteArrayOutputStream stream) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length prefix has to come from the encoded array rather than value.length(), or
        // multi-byte text would be cut short on reading.
        ContinuationHelpers.writeShortTo(stream, bytes.length);
        stream.write(bytes);
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores size, so a key read from a stream matches a key built from the same
        // text.
        return other instanceof AmfString && value.equals(((AmfString) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "AmfString value: " + value;
    }
}
