package unnamed;

/**
 * A TLS cipher suite as offered in a ClientHello, by its two-byte code.
 */
public final class SignatureScheme {
    public final short code;

    public SignatureScheme(short code) {
        this.code = code;
    }
}
