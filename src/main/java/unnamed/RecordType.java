package unnamed;

/**
 * TLS record content types, with the code sent in the record header.
 */
public enum RecordType {
    ChangeCipherSpec(20),
    Alert(21),
    Handshake(22);

    public final int code;

    RecordType(int code) {
        this.code = code;
    }
}
