/*
 * Holds the saved state of a suspended runSuspend call and re-enters that call with the value it
 * was resumed with.
 */
package unnamed;

public final class SuspendStateMachine extends AbstractChildJob {
    public final Callbacks owner;
    public Codec codec;
    public Deferred deferred;
    public StateHolder stateHolder;
    public int label;
    public Object result;

    public SuspendStateMachine(Callbacks callbacks, AbstractChildJob next) {
        super(next);
        this.owner = callbacks;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sets the sign bit of label and keeps its lower bits, before runSuspend reads them again.
        this.label |= Integer.MIN_VALUE;
        return this.owner.runSuspend(null, this);
    }
}
