package unnamed;

/** Hands out the job that serves as a channel's source. */
public interface ChannelProvider {
    TaskHandle getSource();
}
