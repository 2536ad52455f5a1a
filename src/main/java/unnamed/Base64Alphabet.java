/*
 * Holds the standard Base64 alphabet as a byte table that maps each 6-bit value to its character.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public abstract class Base64Alphabet {
    public static final byte[] alphabet;

    static {
        ByteString empty = ByteString.EMPTY;
        // The UTF-8 bytes of 64 ASCII characters, so index 0 gives 'A', 26 gives 'a' and 63 gives
        // '/'.
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.UTF_8);
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes(StandardCharsets.UTF_8);
    }
}
