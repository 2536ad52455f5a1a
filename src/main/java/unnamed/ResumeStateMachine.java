/*
 * Continuation that holds the locals of a suspending Callbacks.invoke call. On resume it saves the
 * result, sets the high bit of label and re-enters invoke with null arguments and itself, so
 * invoke resumes from the stored name, scope and codec.
 */
package unnamed;

public final class ResumeStateMachine extends AbstractChildJob {
    public String name;
    public SessionProvider scope;
    public Codec codec;
    public Object result;
    public int label;
    public final Callbacks owner;

    public ResumeStateMachine(Callbacks owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, null, this);
    }
}
