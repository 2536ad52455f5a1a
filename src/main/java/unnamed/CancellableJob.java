/*
 * A coroutine job that owns a `BufferedChannel` and routes its failure, cancel and resume paths
 * through that channel. `cancelInternal` hands the exception to the channel before cancelling the
 * job itself.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class CancellableJob extends AbstractCoroutine implements ConfigDefaults {
    public final BufferedChannel channel;

    public CancellableJob(CoroutineContext coroutineContext, BufferedChannel bufferedChannel, boolean z, boolean z2) {
        super(coroutineContext, z, z2);
        this.channel = bufferedChannel;
    }

    @Override
    public boolean isRecoverable(Throwable cause) {
        // Passes the cause to the channel with the flag false, whereas `cancelInternal` passes
        // true.
        return this.channel.g(cause, false);
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        // A second cancel is a no-op, so the channel is handed at most one exception from this
        // path.
        if (isCancelled()) {
            return;
        }
        if (cancellationException == null) {
            // A null argument is replaced by a `JobCancellationException` carrying this job and
            // its cancellation message.
            cancellationException = new JobCancellationException(cancellationMessage(), null, this);
        }
        cancelInternal(cancellationException);
    }

    @Override
    public Object resume(Object element, AbstractChildJob abstractChildJob) {
        return this.channel.j(element, abstractChildJob);
    }

    @Override
    public final void cancelInternal(CancellationException cancellationException) {
        // The channel is given the exception before the job is cancelled with that same exception.
        this.channel.g(cancellationException, true);
        cancelWithCause(cancellationException);
    }
}
