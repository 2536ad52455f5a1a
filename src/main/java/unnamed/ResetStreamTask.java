/*
 * Cancels one stream on a Connection when getResult is called. It discards length bytes from the
 * source and writes RST_STREAM with CANCEL for streamId. It then removes the id from the
 * connection's pending push requests while holding the Connection's monitor. Any IOException along
 * the way is swallowed, and Unit is returned in every case.
 */
package unnamed;

import kotlin.Unit;

import java.io.IOException;

public final class ResetStreamTask implements ResultProvider {

  public final Connection owner;

  public final int streamId;

  public final ByteChunkBuffer source;

  public final int length;

  public ResetStreamTask(Connection owner, int streamId, ByteChunkBuffer source, int length, boolean unused) {
    this.owner = owner;
    this.streamId = streamId;
    this.source = source;
    this.length = length;
  }

  @Override
  public final Object getResult() {
    Connection y = owner;
    int i = streamId;
    ByteChunkBuffer source = this.source;
    int length = this.length;
    try {
      // getClass throws NullPointerException when pushObserver is null, before any bytes are
      // skipped.
      y.pushObserver.getClass();
      source.skip((long) length);
      y.writer.rstStream(i, ErrorCode.CANCEL);
      synchronized (y) {
        // If skip or rstStream throws IOException, this removal is skipped, and the id stays in
        // currentPushRequests.
        y.currentPushRequests.remove(i);
      }
    } catch (IOException ignored) {
    }
    return Unit.INSTANCE;
  }
}
