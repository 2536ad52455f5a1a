package unnamed;

/**
 * The owner of a keyed store that relays each changed key to its listener: DispatchTask 16 hands
 * the listener the store's full key (AccountClient.buildKey) on the main thread.
 */
public final class TokenRelay {
    public final Listener listener;

    public TokenRelay(Listener listener) {
        this.listener = listener;
    }

    /** Hears of a changed key. */
    public interface Listener {
        void onToken(String key);
    }
}
