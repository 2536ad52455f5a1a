package unnamed;

/**
 * TLS named groups offered in the supported_groups extension, by their 2-byte code.
 */
public enum NamedCurve {
    secp256r1((short) 23),
    secp384r1((short) 24);

    public final short code;

    NamedCurve(short code) {
        this.code = code;
    }
}
