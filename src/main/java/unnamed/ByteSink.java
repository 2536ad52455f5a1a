/*
 * Byte-writing sink that is also a WritableByteChannel; each write method returns a ByteSink,
 * which allows chained calls.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;

public interface ByteSink extends Sink, WritableByteChannel {
  ByteChunkBuffer buffer2();

  ByteSink write(byte[] source);

  ByteSink writeByteString(ByteString byteString);

  ByteSink writeByte(int b);

  ByteSink writeShort(int s);

  ByteSink writeInt(int i);

  ByteSink writeUtf8(String string);

  @Override void flush();
}
