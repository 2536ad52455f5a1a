/*
 * Continuation frame for SuspendingTask: invokeSuspend stores the resumed result, sets label's
 * sign bit with OR so lower bits keep their value, then calls owner.execute again passing itself.
 */
package unnamed;

public final class SuspendContinuation extends AbstractChildJob {
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return owner.execute(null, this);
    }

    public final SuspendingTask owner;
    public int label;
    public Object result;

    public Codec scope;
    public WindowAckSizeMessage state;
    public SessionProvider flow;

    public SuspendContinuation(SuspendingTask owner, AbstractChildJob frame) {
        super(frame);
        this.owner = owner;
    }
}
