package unnamed;

/**
 * Markers and sizes of the channel that BufferedChannel implements.
 */
public final class ChannelConstants {
    public static final int SEGMENT_SIZE = 32;

    /** The iterator holds no element yet. */
    public static final TaggedText UNINITIALIZED = new TaggedText(2, "UNINITIALIZED");
    /** The iterator found the channel closed. */
    public static final TaggedText CLOSED = new TaggedText(2, "CLOSED");
    /** The receiver is parked in its cell. */
    public static final TaggedText SUSPENDED = new TaggedText(2, "SUSPENDED");
    /** No element will come to this cell: retry with a new index. */
    public static final TaggedText RESTART = new TaggedText(2, "RESTART");
    /** No element yet and no waiter given to park. */
    public static final TaggedText FAILED = new TaggedText(2, "FAILED");

    public static final ChannelSegment EMPTY_SEGMENT = new ChannelSegment(-1, null, null, 0);

    private ChannelConstants() {
    }
}
