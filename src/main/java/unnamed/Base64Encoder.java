package unnamed;

/**
 * A keyed marker object: Duration keeps one (kind 22) as its unit-cache key, DefaultsHolder hands
 * out the shared default, and CertificatesAndKeysContinuation may hold one. Its callers read no member of it.
 */
public final class Base64Encoder {
    public static final Base64Encoder INSTANCE = new Base64Encoder(0);

    public final int kind;

    public Base64Encoder(int kind) {
        this.kind = kind;
    }
}
