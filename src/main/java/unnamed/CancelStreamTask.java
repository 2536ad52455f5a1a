/*
 * Cancels or forgets one stream on a connection when its result is requested. Modes 0 and 2 send a
 * CANCEL reset for the stream id and then remove the id from the connection's pending streams;
 * mode 1 only removes the id. Removal holds the connection's monitor because the pending set lives
 * on the shared connection.
 */
package unnamed;

import kotlin.Unit;

import java.io.IOException;
import java.util.List;

public final class CancelStreamTask implements ResultProvider {
   public final int mode;
   public final Connection owner;
   public final int streamId;

   /**
    * The list and flag are ignored; mode is fixed at 2, which takes the default branch.
    */
   public CancelStreamTask(Connection connection, int id, List list, boolean flag) {
      this.mode = 2;
      this.owner = connection;
      this.streamId = id;
   }

   public CancelStreamTask(Connection connection, int id, Object extra, int mode) {
      this.mode = mode;
      this.owner = connection;
      this.streamId = id;
   }

   @Override
   public final Object getResult() {
      Connection connection = this.owner;
      int id = this.streamId;
      switch (this.mode) {
         case 0:
            try {
               // If the reset write throws IOException, the removal after it is skipped and the id
               // stays pending.
               connection.writer.resetStream(id, ErrorCode.CANCEL);
               synchronized (connection) {
                  connection.pendingStreams.remove(id);
               }
            } catch (IOException e) {
            }
            break;
         case 1:
            synchronized (connection) {
               connection.pendingStreams.remove(id);
            }
            break;
         default:
            try {
               connection.writer.resetStream(id, ErrorCode.CANCEL);
               synchronized (connection) {
                  connection.pendingStreams.remove(id);
               }
            } catch (IOException e) {
            }
      }

      // The work is done for its side effects, so the result is always Unit.
      return Unit.INSTANCE;
   }
}
