package unnamed;

/**
 * TLS signature algorithms, with the id sent in a signature_algorithms pair.
 */
public enum SignAlgorithm {
    RSA((byte) 1),
    ECDSA((byte) 3);

    public static final EnumList ALL = new EnumList(values());

    public final byte id;

    SignAlgorithm(byte id) {
        this.id = id;
    }
}
