/*
 * Holds the state of one suspended call into Callbacks. invokeSuspend stores the resumed value and
 * re-enters callbacks.invoke with this same frame.
 */
package unnamed;

public final class CallbacksInvokeContinuation extends AbstractChildJob {
    public SavedScope scope;
    public SavedState state;
    public Object result;
    public int label;
    public final Callbacks callbacks;

    public CallbacksInvokeContinuation(Callbacks callbacks, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.callbacks = callbacks;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label so that invoke can tell a resumption of this frame from a new
        // call.
        this.label |= Integer.MIN_VALUE;
        return this.callbacks.invoke(null, this);
    }
}
