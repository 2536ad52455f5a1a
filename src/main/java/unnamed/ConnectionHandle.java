/*
 * Exposes a connection's Sink and ByteSource together with cancel.
 */
package unnamed;

public interface ConnectionHandle {
    public Sink getSink();

    public ByteSource getSource();

    public void cancel();
}
