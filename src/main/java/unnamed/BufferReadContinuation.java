package unnamed;

import java.nio.ByteBuffer;

/**
 * Holds the state of a suspended ByteBufferReader.read between suspension and resumption.
 */
public final class BufferReadContinuation extends AbstractChildJob {
    public final ByteBufferReader owner;
    public int flags;
    public IndexedContinuation index;
    public ByteBuffer byteBuffer;
    public long position;
    public int state;
    public Object pendingValue;

    public BufferReadContinuation(ByteBufferReader owner, AbstractChildJob completion) {
        this.owner = owner;
        super(completion);
    }

    @Override
    public final Object resume(Object pendingValue) {
        this.pendingValue = pendingValue;
        // marks the call as a resumption of the suspended read
        this.flags |= Integer.MIN_VALUE;
        // Re-enters read with null arguments. The flag set above marks the call as a resumption.
        return this.owner.read(null, null, this);
    }
}
