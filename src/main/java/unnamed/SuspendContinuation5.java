/*
 * Saves a suspended call's state and resumes it: a state word, the last outcome and two saved
 * locals. On resume it records the outcome, sets the top bit of state and calls owner.invoke again
 * with itself as the continuation.
 */
package unnamed;

public final class SuspendContinuation5 extends BaseContinuation {
    public int state;
    public Object result;
    public PlaybackState voiceState;
    public ConnectionBuilder scopeState;
    public final Callbacks owner;

    public SuspendContinuation5(Callbacks owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        // Stored before re-entry so that owner.invoke can read the outcome from this object.
        this.result = outcome;
        // Marks the continuation as resumed before re-entering the suspend function.
        this.state |= 0x80000000;
        return owner.invoke(null, null, this);
    }
}
