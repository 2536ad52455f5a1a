/*
 * Wraps a dotted object identifier string and compares by that string alone, so the constants can
 * match identifiers built elsewhere and serve as hash keys.
 */
package unnamed;

/**
 * An ASN.1 object identifier in dotted form, here those of the signature algorithms TLS offers.
 */
public final class ObjectId {
    public static final ObjectId OID_B = new ObjectId("1.2.840.10045.4.3.3");
    public static final ObjectId OID_C = new ObjectId("1.2.840.10045.4.3.2");
    public static final ObjectId OID_D = new ObjectId("1.2.840.113549.1.1.13");
    public static final ObjectId OID_E = new ObjectId("1.2.840.113549.1.1.12");
    public static final ObjectId OID_F = new ObjectId("1.2.840.113549.1.1.11");
    public static final ObjectId OID_G = new ObjectId("1.2.840.113549.1.1.5");

    public final String identifier;

    public ObjectId(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores instance identity, so new ObjectId("1.2.840.10045.4.3.2") equals OID_C.
        return other instanceof ObjectId && ((ObjectId) other).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal instances always share a hash
        // code.
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
