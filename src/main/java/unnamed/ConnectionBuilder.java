/*
 * Holds mutable connection settings tied to a fixed owner; mode starts as Task.defaultInstance,
 * codec as PushObserver.CANCEL, and the rest start unset.
 */
package unnamed;

public final class ConnectionBuilder {
    public FrameBuffers callback;
    public String endpoint;
    public int retryCount;
    public final Owner owner;
    public Task mode;
    public PushObserver codec;
    
    public ConnectionBuilder(final Owner owner) {
        this.owner = owner;
        this.mode = Task.defaultInstance;
        this.codec = PushObserver.CANCEL;
    }
}
