/*
 * Continuation for a suspended call to owner.process: its fields keep values across suspension,
 * and on resume invokeSuspend stores the input and calls process again with this frame.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ResumableFrame extends AbstractChildJob {
    public final Coroutine owner;
    public Frame decoder;
    public IndexedContinuation encoder;
    public ByteBuffer buffer;
    public RegexMatcher stream;
    public long position;
    public int limit;
    public int mark;
    public int state;
    public int flags;
    public Object input;

    public ResumableFrame(Coroutine owner, AbstractChildJob parent) {
        super(parent);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.input = input;
        // Sets only the sign bit of flags (0x80000000) and keeps the other bits before re-entering
        // process.
        this.flags |= -2147483648;
        return this.owner.process(null, null, this);
    }
}
