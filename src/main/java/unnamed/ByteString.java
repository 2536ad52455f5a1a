/*
 * Wraps a byte array whose equality and hash follow its contents, so two instances with equal
 * bytes match as map keys; toByteArray returns a clone of the array.
 */
package unnamed;

import java.util.Arrays;

/** An immutable sequence of bytes. */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    public final byte[] data;

    public ByteString(byte[] data) {
        // getClass is called only as a null check on data.
        data.getClass();
        this.data = data;
    }

    public final int size() {
        return this.data.length;
    }

    public final byte byteAt(int index) {
        return data[index];
    }

    public final byte[] toByteArray() {
        return this.data.clone();
    }

    @Override
    public final boolean equals(Object other) {
        return other == this || (other instanceof ByteString && Arrays.equals(((ByteString) other).data, this.data));
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
