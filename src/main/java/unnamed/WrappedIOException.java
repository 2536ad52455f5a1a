/*
 * IOException that wraps a cause. The one-argument constructor reuses the cause's message, or null
 * when the cause is null.
 */
package unnamed;

import java.io.IOException;

public class WrappedIOException extends IOException {
    public WrappedIOException(Throwable throwable) {
        super(throwable != null ? throwable.getMessage() : null, throwable);
    }
    public WrappedIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
