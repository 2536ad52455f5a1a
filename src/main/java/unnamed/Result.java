package unnamed;

/**
 * One captured PCM frame: size bytes of data, captured at timeUs microseconds.
 */
public final class Result {
    public byte[] data;
    public int size;
    public long timeUs;
}
