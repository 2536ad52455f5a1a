/*
 * Immutable triple of an index, a ByteString source and a long timestamp, with no behavior.
 */
package unnamed;

public final class TimedValue {
    public final int index;
    public final ByteString source;
    public final long timestamp;

    public TimedValue(int i, ByteString byteString, long j) {
        this.index = i;
        this.source = byteString;
        this.timestamp = j;
    }
}
