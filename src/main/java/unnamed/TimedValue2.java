package unnamed;

/**
 * Holds a Headers payload together with a millisecond timestamp.
 */
public final class TimedValue2 {
    public final Headers payload;
    public final long timeMillis;

    public TimedValue2(long timeMillis, Headers payload) {
        this.timeMillis = timeMillis;
        this.payload = payload;
    }
}
