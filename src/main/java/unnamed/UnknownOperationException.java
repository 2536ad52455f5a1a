package unnamed;

/**
 * Unchecked wrapper for a failure while discovering or creating a startup component.
 */
public final class UnknownOperationException extends RuntimeException {
    public UnknownOperationException(Throwable cause) {
        super(cause);
    }
}
