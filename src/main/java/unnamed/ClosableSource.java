package unnamed;

import java.io.Closeable;

/**
 * Abstract dispatcher that can also be closed, including through try-with-resources.
 */
public abstract class ClosableSource extends CoroutineDispatcher implements Closeable, AutoCloseable {
    static {
        // makes sure the dispatcher key is initialized first
        CoroutineDispatcher.key.getClass();
    }
}
