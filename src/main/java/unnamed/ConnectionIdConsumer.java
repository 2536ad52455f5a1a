/*
 * Passes each long value it receives to its controller's postDelayed, under the stored id, as a
 * kind-1 RenderTask built from that value.
 */
package unnamed;

import java.util.function.LongConsumer;

public final class ConnectionIdConsumer implements LongConsumer {
    public final LiveStreamController owner;
    public final long id;

    public ConnectionIdConsumer(LiveStreamController owner, long id) { this.owner=owner; this.id=id; }
    @Override public final void accept(long v) {
        LiveStreamController self=this.owner;
        self.postDelayed(id, new RenderTask(self,v,1));
    }
}
