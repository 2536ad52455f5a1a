package unnamed;

/**
 * TLS protocol versions; code is the two version bytes of a record header.
 */
public enum TlsVersion {
    TLS12(0x0303);

    public final int code;

    TlsVersion(int code) {
        this.code = code;
    }
}
