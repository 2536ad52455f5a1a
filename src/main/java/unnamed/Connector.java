package unnamed;

/**
 * Delivers objects to a channel and exposes that channel's context.
 */
public interface Connector {
    ChannelContext getChannel();

    void deliver(Object obj);
}
