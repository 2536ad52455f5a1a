/*
 * A cancellable job that closes its channel when cancelled and reports cancellation failures
 * through TranslationRouteUtils.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public class CancellableTask
        extends CancellableJob
        implements CancellationListener {

    @Override
    public final void completeCancel(Throwable throwable) {
        // A null throwable hands null to channel.g, and a CancellationException is handed over as
        // is. Any other throwable is wrapped with the message "<class simple name> was cancelled".
        CancellationException cancellationException = null;
        if (throwable != null) {
            String exceptionMessage = this.getClass().getSimpleName().concat(" was cancelled");
            cancellationException = throwable instanceof CancellationException ? (CancellationException)throwable : null;
            if (cancellationException == null) {
                cancellationException = LiveTranslatorUtils.newCancellation(exceptionMessage, throwable);
            }
        }
        this.channel.g(cancellationException, true);
    }

    @Override
    public final boolean onCancellation(Throwable throwable) {
        // Returns true in every case after reporting the throwable.
        TranslationRouteUtils.reportException(this.context, throwable);
        return true;
    }

    public CancellableTask(CoroutineContext context, BufferedChannel channel, boolean first, boolean second) {
        super(context, channel, first, second);
    }
}
