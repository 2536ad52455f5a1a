package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellationListener {
    /**
     * Receives the exception when cancellation is reported.
     */
    void onCancelled(CancellationException cancellationException);
}
