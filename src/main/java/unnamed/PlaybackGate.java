package unnamed;

/**
 * Whether a session's audio may be played out. Guarded by its own monitor, taken after the
 * session's lock.
 */
public final class PlaybackGate {
    public boolean open;
}
