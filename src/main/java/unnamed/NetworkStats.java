/*
 * An immutable sample of the stream's send statistics: each field is set once in the constructor,
 * and toString prints every field by name in constructor order.
 */
package unnamed;

/**
 * One sample of the stream's send statistics, as SampleWindow.recordSample reports it.
 */
public final class NetworkStats {
    public final long bytesPerSecond;
    public final long queued;
    public final long dropped;
    public final float usagePercent;
    public final BandwidthState state;
    public final long bitsPerSecond;
    public final long elapsedMs;

    public NetworkStats(long bytesPerSecond, long queued, long dropped, float usagePercent, BandwidthState state, long bitsPerSecond, long elapsedMs) {
        this.bytesPerSecond = bytesPerSecond;
        this.queued = queued;
        this.dropped = dropped;
        this.usagePercent = usagePercent;
        this.state = state;
        this.bitsPerSecond = bitsPerSecond;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public String toString() {
        // Each field is listed here by hand, so a field added to the class must also be added here
        // to appear in logged output.
        return "NetworkStats(bytesPerSecond=" + bytesPerSecond + ", queued=" + queued + ", dropped=" + dropped + ", usagePercent=" + usagePercent + ", state=" + state + ", bitsPerSecond=" + bitsPerSecond + ", elapsedMs=" + elapsedMs + ")";
    }
}
