package unnamed;

/**
 * Holds a FrameFeatures payload together with a millisecond timestamp.
 */
public final class TimedValue2 {
    public final FrameFeatures payload;
    public final long timeMillis;

    public TimedValue2(long timeMillis, FrameFeatures payload) {
        this.timeMillis = timeMillis;
        this.payload = payload;
    }
}
