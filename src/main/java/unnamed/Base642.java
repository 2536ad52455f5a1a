package unnamed;

/**
 * Only the standard alphabet's table is kept; the URL-safe result is discarded.
 */
public abstract class Base642 {
    public static final byte[] alphabet;

    static {
        ByteString empty = ByteString.EMPTY;
        alphabet = Base64Encoder.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").table;
        Base64Encoder.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
