/*
 * Stands for an AMF0 value with nothing after its marker, so reading and writing do nothing and
 * its size is zero. Only kind decides which marker getHeader reports.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The AMF0 values that are a marker alone: kind 0 is null, 1 undefined and 2 unsupported.
 */
public final class AmfTyped extends MessageCodec {
    public final int kind;

    public AmfTyped(int kind) {
        this.kind = kind;
    }

    @Override
    public int valueSize() {
        return 0;
    }

    @Override
    public AmfType getHeader() {
        return switch (kind) {
            case 0 -> AmfType.NULL;
            case 1 -> AmfType.UNDEFINED;
            // Any kind other than 0 or 1, such as 2 or 7, is reported as unsupported.
            default -> AmfType.UNSUPPORTED;
        };
    }

    @Override
    public void readFrom(InputStream stream) {
    }

    @Override
    public void writeTo(ByteArrayOutputStream stream) {
    }

    @Override
    public String toString() {
        return switch (kind) {
            case 0 -> "AmfNull";
            case 1 -> "AmfUndefined";
            default -> "AmfUnsupported";
        };
    }
}
