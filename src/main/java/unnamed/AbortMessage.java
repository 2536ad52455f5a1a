package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AbortMessage extends Packet {
  public AbortMessage(FrameSource2 f) {
    super(f);
  }

  public int chunkStreamId;

  /**
   * The type number for this message is 4.
   */
  @Override public int getMessageType() {
    return 4;
  }

  @Override public MessageKind getReaction() {
    return MessageKind.ABORT;
  }

  /**
   * The payload is one int. toBytes writes the same single int, so a message written and read back
   * matches.
   */
  @Override public void readFrom(InputStream stream) throws IOException {
    chunkStreamId = StreamUtils.readInt(stream);
  }

  @Override public byte[] toBytes() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    StreamUtils.writeInt(stream, chunkStreamId);
    byte[] bytes = stream.toByteArray();
    return bytes;
  }

  @Override public String toString() {
    return StringHelper.wrap(chunkStreamId, "Abort(chunkStreamId=", ")");
  }
}
