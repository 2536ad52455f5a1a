package unnamed;

/**
 * Told when the thing it is attached to completes, with the failure or null.
 */
public interface CompletionCallback {
    void onCompletion(Throwable cause);
}
