/*
 * Holds two positive integers fixed at construction and three mutable flags, and offers a
 * synchronized activity check plus static whitelists of device type codes for capture and playback
 * routes.
 */
package unnamed;

public final class AudioConfig {
    public final int captureRate;
    public final int playbackRate;
    public boolean enabled;
    public boolean running;
    public boolean stopped;

    public final synchronized boolean getStopped() {
        return stopped;
    }

    /**
     * Synchronized like the getter, so the three flags are read under one lock; it returns true
     * only when stopped is false and both enabled and running are true.
     */
    public final synchronized boolean isActive() {
        if (!getStopped() && enabled && running) {
            return true;
        }
        return false;
    }

    public AudioConfig(int sampleRate, int channelCount) {
        // Both arguments must be positive; zero or negative reports an illegal-argument failure,
        // and the throw null after it raises a NullPointerException if that call ever returns.
        if (sampleRate > 0 && channelCount > 0) {
            captureRate = sampleRate;
            playbackRate = channelCount;
        } else {
            RequestHandler2.failIllegalArgument("请选择采音与送声设备");
            throw null;
        }
    }

    // predicate: is this device type usable as the capture route?
    public static final boolean isCaptureType(int type) {
        return type == 15 || type == 3 || type == 11 || type == 22;
    }

    // predicate: is this device type usable as the playback route?
    public static final boolean isPlaybackType(int type) {
        return type == 3 || type == 4 || type == 11 || type == 22 || type == 12 || type == 5;
    }
}
