/*
 * Cancellation exception subtype that carries nothing beyond a message string.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CancelledException extends CancellationException {
    public CancelledException(String msg) {
        super(msg);
    }
}
