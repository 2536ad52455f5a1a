package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AMF0 ECMA array: a 4-byte entry count, then the same key/value pairs and end marker as an
 * object.
 */
public final class AmfUndefined extends AmfObject {
    public AmfUndefined() {
        super();
        this.size += 4;
    }

    @Override
    public AmfType getHeader() {
        return AmfType.ECMA_ARRAY;
    }

    @Override
    public void readFrom(InputStream stream) throws IOException {
        // The count is only a hint; the end marker closes the array.
        ContinuationHelpers.readInt32(stream);
        super.readFrom(stream);
        this.size += 4;
    }

    @Override
    public void writeTo(ByteArrayOutputStream stream) throws IOException {
        ContinuationHelpers.writeIntTo(stream, properties.size());
        super.writeTo(stream);
    }

    @Override
    public String toString() {
        return "AmfEcmaArray properties: " + properties;
    }
}
