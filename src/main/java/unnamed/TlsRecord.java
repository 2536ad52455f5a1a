package unnamed;

/**
 * One TLS record: its content type, protocol version and body.
 */
public final class TlsRecord {
    public final RecordType type;
    public final TlsVersion version;
    public final BufferWriter packet;

    public TlsRecord(RecordType type, TlsVersion version, BufferWriter packet) {
        this.type = type;
        this.version = version;
        this.packet = packet;
    }
}
