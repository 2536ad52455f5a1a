/*
 * Encodes a boolean as one value byte for MessageCodec, tagged AmfType.BOOLEAN and written as 1
 * for true or 0 for false.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AmfBoolean extends MessageCodec {
    public boolean value;

    @Override
    public final int valueSize() {
        return 1;
    }

    @Override
    public final AmfType getHeader() {
        return AmfType.BOOLEAN;
    }

    @Override
    public final void readFrom(InputStream stream) throws IOException {
        // Any nonzero byte decodes as true, so both 0x01 and 0xFF give true.
        this.value = stream.read() != 0;
    }

    @Override
    public final void writeTo(ByteArrayOutputStream stream) throws IOException {
        stream.write(this.value ? 1 : 0);
    }

    @Override
    public final String toString() {
        return "AmfBoolean value: " + this.value;
    }

    public AmfBoolean(boolean value) {
        this.value = value;
    }
}
