/*
 * Byte source that exposes its BufferWriter and offers bulk, byte, int and long reads; the
 * single-value reads and require declare EOFException for input that runs out.
 */
package unnamed;

import java.io.EOFException;

public interface BinaryInput extends ReadableSource {
  BufferWriter buffer();

  int read(byte[] sink, int offset, int byteCount);

  byte readByte() throws EOFException;

  int readInt() throws EOFException;

  long readLong() throws EOFException;

  boolean request(long byteCount);

  void require(long byteCount) throws EOFException;

  boolean exhausted();
}
