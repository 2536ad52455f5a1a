package unnamed;

/**
 * Owner of the Qwen streams that AccountClient kind 5 listens to: one StreamState is current at a
 * time, and lock guards closed and current.
 */
public abstract class QwenStreamProvider {
    public final Object lock = new Object();
    public boolean closed;
    public StreamState current;

    /** The stream's connection opened. */
    public abstract void markOpen(StreamState state);

    /** The stream ended: closed (message null) or failed with message. */
    public abstract void finish(StreamState state, String message, boolean fatal);

    /** Runs event only while the provider is open and state is still its current stream. */
    public static void runIfCurrent(QwenStreamProvider provider, StreamState state, Runnable event) {
        synchronized (provider.lock) {
            if (provider.closed || state != provider.current) {
                return;
            }
        }
        event.run();
    }
}
