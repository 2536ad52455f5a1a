package unnamed;

/**
 * Told when a frame dispatcher stops; closeSession says whether the session is closed as well.
 */
public interface ShutdownListener {
    void onShutdown(boolean closeSession);
}
