package unnamed;

import java.io.Closeable;

/**
 * Closeable source that reads into a ByteChunkBuffer sink and exposes its timeout.
 */
public interface ByteSource extends Closeable{
    long read(long byteCount, ByteChunkBuffer sink);
    Timeout timeout();
}
