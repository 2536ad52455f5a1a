/*
 * WrappedIOException subtype built either from a message and a cause, or from a cause alone.
 */
package unnamed;

public final class WrappedException extends WrappedIOException {
    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappedException(Throwable th) {
        super(th);
    }
}
