/*
 * Continuation used to suspend and resume ByteArrayCollector.collect. Its public fields hold the
 * state that collect keeps across a suspension. invokeSuspend stores the resumed value, sets the
 * resumption flag and calls collect again with this object as the final argument.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteArrayContinuation extends AbstractChildJob {
    public final ByteArrayCollector owner;
    public int flags;
    public ByteArrayOutputStream output;
    public AccountClient writer;
    public byte[] chunk;
    public int offset;
    public int length;
    public FrameResult stream;
    public Codec encoder;
    public Object pendingValue;

    public ByteArrayContinuation(ByteArrayCollector owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object pendingValue) throws IOException {
        this.pendingValue = pendingValue;
        // marks the call as a resumption of the suspended collect
        this.flags |= Integer.MIN_VALUE;
        return this.owner.collect(null, null, 0, null, this);
    }
}
