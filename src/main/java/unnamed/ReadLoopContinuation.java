/*
 * Keeps the suspended state of ReadLoop.readLoop: its fields hold local values across suspensions,
 * and label marks the point at which to resume.
 */
package unnamed;

import java.io.IOException;

public final class ReadLoopContinuation extends AbstractChildJob {
    public Deferred L$0;
    public SocketSource L$1;
    public ChunkHeader L$2;
    public Object L$3;
    public Object L$4;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public Object result;
    public int label;
    public final ReadLoop this$0;

    public ReadLoopContinuation(ReadLoop readLoop, AbstractChildJob completion) {
        super(completion);
        this.this$0 = readLoop;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        // Setting the sign bit of label before re-entering readLoop with this object lets readLoop
        // tell a resumption from a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.readLoop(0, this, null, null);
    }
}
