package unnamed;

import java.nio.ByteBuffer;

/**
 * Holds the state of a frame packetizer's (ResultHelper's) process while it is suspended.
 */
public final class ProcessFrameContinuation extends AbstractChildJob {
    public Object result;
    public Frame request;
    public IndexedContinuation continuation;
    public long offset;
    public ByteBuffer buffer;
    public int state;
    public int flags;
    public final ResultHelper machine;

    public ProcessFrameContinuation(ResultHelper machine, AbstractChildJob jobControlOperation) {
        super(jobControlOperation);
        this.machine = machine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stored before process is re-entered, so it can read the resumed value from this frame.
        this.result = obj;
        // sign bit marks this frame as resumed
        this.flags |= Integer.MIN_VALUE;
        return this.machine.process(null, null, this);
    }
}
