package unnamed;

/**
 * The channel handed back with a reader job (kind 2): the channel the reader takes bytes from,
 * with the awaiter of the reader job.
 */
public final class ChannelBinding {
    public final int kind;
    public final BufferedReadChannel channel;
    public final JobAwaiter awaiter;

    public ChannelBinding(int kind, BufferedReadChannel channel, JobAwaiter awaiter) {
        this.kind = kind;
        this.channel = channel;
        this.awaiter = awaiter;
    }
}
