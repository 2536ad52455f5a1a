package unnamed;

import java.io.Closeable;

/**
 * Holds a resource that is closed when its owner completes.
 */
public final class ResourceOwner {
    public final Closeable resource;

    public ResourceOwner(Closeable resource) {
        this.resource = resource;
    }
}
