package unnamed;

/**
 * A channel: its sending side (ChannelSender) and its receiving side (CancellationListener).
 */
public interface ConfigDefaults extends ChannelSender, CancellationListener {
    ContextKey DEFAULT = ByteStrings.JOB_KEY;
}
