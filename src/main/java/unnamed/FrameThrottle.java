/*
 * Tests each nanosecond timestamp against a schedule that advances by intervalNanos.
 */
package unnamed;

public final class FrameThrottle {
    public long intervalNanos = 33_333_333L; // Output at about 30 fps.
    public long lastTime = 0L;
    public boolean enabled = false;

    public final boolean shouldEmit(long timestamp) {
        if (!enabled) {
            return false;
        }
        if (lastTime == 0L) {
            lastTime = timestamp;
            return false;
        }

        long elapsed = timestamp - lastTime;
        // At the default interval the cutoff is 25,000,000 ns after lastTime.
        if (elapsed < intervalNanos - intervalNanos / 4) {
            return true;
        }

        lastTime += intervalNanos;
        // A timestamp more than one interval behind resets the schedule, so no backlog is
        // replayed.
        if (timestamp - lastTime > intervalNanos) {
            lastTime = timestamp;
        }
        return false;
    }
}
