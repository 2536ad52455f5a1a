package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellationListener {
    /**
     * Cancels receiving with the given exception.
     */
    void cancel(CancellationException cancellationException);
}
