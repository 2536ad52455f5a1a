package unnamed;

/**
 * Holds a FrameFeatures payload together with a millisecond timestamp.
 */
public final class TimedFrameFeatures {
    public final FrameFeatures payload;
    public final long timeMillis;

    public TimedFrameFeatures(long timeMillis, FrameFeatures payload) {
        this.timeMillis = timeMillis;
        this.payload = payload;
    }
}
