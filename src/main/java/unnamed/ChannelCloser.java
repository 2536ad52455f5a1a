package unnamed;

import kotlin.Unit;

/**
 * Closes a channel when the job that reads (kind 1) or writes (kind 2) it completes: normally, or
 * with the cause that failed or cancelled the job.
 */
public final class ChannelCloser implements Transformer {
    public final BufferedReadChannel channel;
    public final int kind;

    public ChannelCloser(BufferedReadChannel channel, int kind) {
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public Object apply(Object cause) {
        channel.close((Throwable) cause);
        return Unit.INSTANCE;
    }
}
