package unnamed;

/**
 * One record read by ContinuationHelpers.parseTlvRecords: the header bytes, the encoded length
 * bytes and the value bytes, each as found in the input.
 */
public final class TlvRecord {
    public final byte[] header;
    public final byte[] lengthBytes;
    public final byte[] value;

    public TlvRecord(byte[] header, byte[] lengthBytes, byte[] value) {
        this.header = header;
        this.lengthBytes = lengthBytes;
        this.value = value;
    }
}
