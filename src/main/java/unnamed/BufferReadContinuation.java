package unnamed;

import java.nio.ByteBuffer;

/**
 * Holds the state of a suspended read between suspension and resumption: either a
 * ByteBufferReader.read or a Coroutine.resume, whichever constructed it.
 */
public final class BufferReadContinuation extends AbstractChildJob {
    public final ByteBufferReader owner;
    public int flags;
    public IndexedContinuation index;
    public ByteBuffer byteBuffer;
    public long position;
    public int state;
    public Object pendingValue;

    public final Coroutine reader;

    public ByteBuffer buffer;
    public Frame request;
    public IndexedContinuation channel;
    public RegexMatcher decoder;
    public int label;
    public long offset;
    public int result;
    public Object value;

    public BufferReadContinuation(ByteBufferReader owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
        this.reader = null;
    }

    public BufferReadContinuation(Coroutine coroutine, AbstractChildJob continuation) {
        super(continuation);
        this.reader = coroutine;
        this.owner = null;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        if (this.owner != null) {
            this.pendingValue = obj;
            // marks the call as a resumption of the suspended read
            this.flags |= Integer.MIN_VALUE;
            // Re-enters read with null arguments. The flag set above marks the call as a resumption.
            return this.owner.read(null, null, this);
        }
        this.value = obj;
        // Stores the value before resuming. The sign bit set on result keeps its lower 31 bits.
        this.result |= Integer.MIN_VALUE;
        // Passes null for both leading arguments. The resumed value reaches the reader through
        // this continuation.
        return this.reader.resume(null, null, this);
    }
}
