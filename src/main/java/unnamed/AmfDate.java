/*
 * Encodes and decodes an AMF date as an 8-byte IEEE 754 double followed by two offset bytes, ten
 * bytes in all, which matches valueSize.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AmfDate extends MessageCodec {
  public double value;

  @Override
  public AmfType getHeader() {
    return AmfType.DATE;
  }

  @Override
  public void readFrom(InputStream stream) throws IOException {
    byte[] rawValue = new byte[8];
    ContinuationHelpers.readFully(stream, rawValue);
    // ByteBuffer reads big-endian by default, so the first byte read is the most significant byte
    // of the double's bit pattern, and writeTo uses the same order.
    this.value = Double.longBitsToDouble(ByteBuffer.wrap(rawValue).getLong());
    byte[] encodedOffset = new byte[2]; // Unused.
    ContinuationHelpers.readFully(stream, encodedOffset);
  }

  @Override
  public void writeTo(ByteArrayOutputStream stream) throws IOException {
    stream.write(ByteBuffer.allocate(8).putLong(Double.doubleToRawLongBits(value)).array());
    stream.write(new byte[] {0x00, 0x00}); // Unused.
  }

  @Override
  public int valueSize() {
    return 10;
  }

  public String toString() {
    return "AmfDate value: " + value;
  }
}
