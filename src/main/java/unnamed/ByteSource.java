package unnamed;

import java.io.Closeable;

/**
 * Closeable source that reads into a Buffer2 sink and exposes its timeout.
 */
public interface ByteSource extends Closeable{
    long read(long byteCount, Buffer2 sink);
    Timeout timeout();
}
