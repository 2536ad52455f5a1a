/*
 * Mutable per-stream state owned by a PairBuffer: a header block, cancel and timeout flags, a
 * reason phrase, queued frames and counters. Each object field is created fresh for each instance,
 * and reasonPhrase starts empty. The AtomicBoolean and volatile fields give cross-thread
 * visibility; the plain fields have none here.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamState2 {
    public final boolean forWebSocket;
    public final PairBuffer owner;
    public final HeaderBlock headerBuffer;
    public final AtomicBoolean canceled;
    public final AtomicBoolean timedOut;
    public String reasonPhrase;
    public final ArrayDeque queuedFrames;
    public volatile boolean inputDone;
    public volatile boolean outputDone;
    public long bytesPending;
    public boolean trailersSent;
    public QuoteDetails listener;

    public StreamState2(PairBuffer pairBuffer, boolean forWebSocket) {
        this.owner = pairBuffer;
        this.forWebSocket = forWebSocket;
        this.headerBuffer = new HeaderBlock();
        this.canceled = new AtomicBoolean();
        this.timedOut = new AtomicBoolean();
        this.reasonPhrase = "";
        this.queuedFrames = new ArrayDeque();
    }
}
