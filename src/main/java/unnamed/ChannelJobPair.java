package unnamed;

/**
 * A channel with the job that reads or writes it: a ChannelBinding for a reader job, the
 * BufferedReadChannel itself for a writer job.
 */
public final class ChannelJobPair {
    public final Object channel;
    public final TaskHandle job;

    public ChannelJobPair(Object channel, TaskHandle job) {
        this.channel = channel;
        this.job = job;
    }
}
