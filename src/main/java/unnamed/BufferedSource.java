/*
 * Declares a byte source that is also a NIO ReadableByteChannel and offers typed reads, peeks and
 * skips by byte count; every read, peek, require and skip method declares EOFException, so running
 * out of data is reported by an exception rather than a short result.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface BufferedSource extends ByteSource, ReadableByteChannel {
    InputStream inputStream();

    ByteString peek(long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    int readInt() throws EOFException;

    long readLong() throws EOFException;

    short readShort() throws EOFException;

    void readTo(long byteCount, ByteChunkBuffer sink) throws EOFException;

    String readUtf8(long byteCount) throws EOFException;

    void require(long byteCount) throws EOFException;

    void skip(long byteCount) throws EOFException;
}
