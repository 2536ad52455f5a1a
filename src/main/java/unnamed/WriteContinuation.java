/*
 * Keeps the suspended state of ByteStrings.resumeWrite: its fields hold local values across
 * suspensions, and invokeSuspend stores the result, flags label and re-enters resumeWrite with
 * this object.
 */
package unnamed;

import java.io.IOException;

public final class WriteContinuation extends AbstractChildJob {
    public Deferred L$0;
    public FrameType L$1;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public Object result;
    public int label;
    public final ByteStrings owner;

    public WriteContinuation(ByteStrings owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.resumeWrite(null, this);
    }
}
