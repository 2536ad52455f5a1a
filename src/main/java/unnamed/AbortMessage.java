/*
 * Carries one chunk stream id as a fixed 4-byte body. readPayload fills the field from a stream,
 * toBytes writes it back with the same helper, and getSize reports that fixed body length. The
 * header passed to the constructor goes straight to Packet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AbortMessage extends Packet {
  public AbortMessage(ChunkHeader f) {
    super(f);
  }

  public int chunkStreamId;

  /**
   * The body is one 4-byte int.
   */
  @Override public int getSize() {
    return 4;
  }

  @Override public MessageType getType() {
    return MessageType.ABORT;
  }

  @Override public void readPayload(InputStream stream) throws IOException {
    chunkStreamId = ContinuationHelpers.readInt32(stream);
  }

  @Override public byte[] toBytes() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ContinuationHelpers.writeIntTo(stream, chunkStreamId);
    byte[] bytes = stream.toByteArray();
    return bytes;
  }

  @Override public String toString() {
    return AppUtil.concatIntAndTwoStrings(chunkStreamId, "Abort(chunkStreamId=", ")");
  }
}
