package unnamed;

import java.nio.ByteBuffer;

public final class BufferReadContinuation extends AbstractChildJob {
    public final Coroutine reader;

    public ByteBuffer buffer;
    public Frame request;
    public IndexedContinuation channel;
    public RegexMatcher decoder;
    public int label;
    public long offset;
    public int result;
    public Object value;

    public BufferReadContinuation(Coroutine coroutine, AbstractChildJob continuation) {
        super(continuation);
        this.reader = coroutine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Stores the value before resuming. The sign bit set on result keeps its lower 31 bits.
        this.result |= Integer.MIN_VALUE;
        // Passes null for both leading arguments. The resumed value reaches the reader through
        // this continuation.
        return this.reader.resume(null, null, this);
    }
}
