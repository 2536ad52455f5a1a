/*
 * A byte destination with a timeout that supports flush, close, and a write that moves byteCount
 * bytes out of a chunk buffer.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {
    Timeout timeout();

    @Override // java.io.Closeable, java.lang.AutoCloseable
    void close();

    @Override // java.io.Flushable
    void flush();

    void write2(long byteCount, ByteChunkBuffer source);
}
