package unnamed;

/**
 * Thrown to the waiters of interests that could not be applied because the selector was closed.
 */
public class SelectorClosedException extends IllegalStateException {
    public SelectorClosedException(String message) {
        super(message);
    }
}
