package unnamed;

/**
 * TLS handshake message types by their wire code.
 */
public enum HandshakeType {
    HelloRequest(0),
    ClientHello(1),
    ServerHello(2),
    Certificate(11),
    ServerKeyExchange(12),
    CertificateRequest(13),
    ServerDone(14),
    CertificateVerify(15),
    ClientKeyExchange(16),
    Finished(20);

    public final int code;

    HandshakeType(int code) {
        this.code = code;
    }

    /** The type with this code, or null for an unknown code. */
    public static HandshakeType fromCode(int code) {
        for (HandshakeType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
