package unnamed;

/**
 * TLS hash algorithms, with the id sent in a signature_algorithms pair.
 */
public enum Hash {
    NONE((byte) 0),
    MD5((byte) 1),
    SHA1((byte) 2),
    SHA224((byte) 3),
    SHA256((byte) 4),
    SHA384((byte) 5),
    SHA512((byte) 6),
    INTRINSIC((byte) 8);

    public static final EnumList ALL = new EnumList(values());

    public final byte id;

    Hash(byte id) {
        this.id = id;
    }
}
