package unnamed;

/**
 * One field of a protobuf message as the Volc frames carry them: its number, and either a varint
 * value (bytes null) or a length-delimited payload (value 0).
 */
public final class ProtoField {
    public final int number;
    public final long value;
    public final byte[] bytes;

    public ProtoField(int number, long value, byte[] bytes) {
        this.number = number;
        this.value = value;
        this.bytes = bytes;
    }
}
