package unnamed;

/**
 * Sink and source of one connection, plus a way to cancel it.
 */
public interface ConnectionHandle {
    public q20 getSink();

    public ByteSource getSource();

    public void cancel();
}
