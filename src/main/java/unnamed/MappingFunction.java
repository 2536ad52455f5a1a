/*
 * A function object with four behaviours chosen by kind. It can null-check a buffer and return
 * Unit, pick a dispatcher out of a context element, format a byte as two hex digits, or write an
 * empty block with a three-byte length prefix into a buffer.
 */
package unnamed;

import kotlin.Unit;

import java.util.Arrays;

public final class MappingFunction implements Transformer {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override // unnamed.Transformer
    public final Object apply(Object o) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                ((BufferWriter) o).getClass();
                return unit;
            }
            case 1: {
                CoroutineContextElement coroutineContextElement = (CoroutineContextElement) o;
                // Returns null for any element that is not a dispatcher.
                return !(coroutineContextElement instanceof CoroutineDispatcher) ? null : (CoroutineDispatcher) coroutineContextElement;
            }
            case 2: {
                byte b = ((Byte) o).byteValue();
                // For a Byte, the x conversion adds 256 to negative values, so 10 gives "0a" and
                // -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
            }
            default: {
                BufferWriter buffer = (BufferWriter) o;
                buffer.getClass();
                BufferWriter byteString = new BufferWriter();
                // 24-bit length prefix followed by the (empty) payload.
                int i = (int) byteString.size;
                // The length is written as its high byte, then its low 16 bits, making a
                // three-byte prefix.
                buffer.writeByte((byte) ((i >>> 16) & 255));
                buffer.writeShort((short) (i & 65535));
                buffer.write(byteString);
                return unit;
            }
        }
    }
}
