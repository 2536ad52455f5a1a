package unnamed;

/**
 * Smooths presentation times (ns): the camera surface's steps are accumulated and kept within
 * maxDrift of the wall clock.
 */
public final class FrameClock {
    public long lastTimestamp;
    public long previousSurfaceTime;
    public long accumulated;
    public long maxDrift = 100_000_000L;
}
