package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class MessageCodec {
  /**
   * Only the low byte of the header code is written, as a single byte.
   */
  public final void writeHeader(ByteArrayOutputStream trigger) throws IOException {
    trigger.write(getHeader().marker);
  }

  /** The encoded size of the value, without its one-byte type marker. */
  public abstract int valueSize();

  public abstract void writeTo(ByteArrayOutputStream trigger) throws IOException;

  public abstract void readFrom(InputStream input) throws IOException;

  public abstract AmfType getHeader();

}
