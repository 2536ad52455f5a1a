/*
 * Holds Punycode helpers: the ACE prefix "xn--" as bytes, a digit-to-letter mapping (0..25 to
 * 'a'..'z', 26..35 to '0'..'9'), and bias adaptation.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public abstract class Punycode {
    public static final ByteString acePrefix;

    public static int adaptBias(int i, int i2, boolean z) {
        int i3 = z ? i / 700 : i / 2;
        i3 = (i3 / i2) + i3;
        int i4 = 0;
        while (i3 > 455) {
            i3 /= 35;
            i4 += 36;
        }
        // Example: adaptBias(1000, 1, true) gives 1000/700 = 1, then 1 + 1 = 2, and 72/40 = 1, so
        // the result is 1.
        return ((i3 * 36) / (i3 + 38)) + i4;
    }

    public static int digitToChar(int i) {
        if (i < 26) {
            return i + 97;
        }
        if (i < 36) {
            return i + 22;
        }
        throw new IllegalStateException(("unexpected digit: " + i).toString());
    }

    static {
        ByteString byteString = ByteString.EMPTY;
        acePrefix = new ByteString("xn--".getBytes(StandardCharsets.UTF_8));
    }
}
