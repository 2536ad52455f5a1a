/*
 * A continuation that holds fields for a state machine. invokeSuspend stores the resumed value,
 * sets the sign bit of result, and calls the owning state machine's resume with this object.
 */
package unnamed;

public final class ResultContinuation extends AbstractChildJob {
    public final StateMachine owner;

    public Deferred invoker;
    public StateMachine receiver;
    public int label;
    public int result;
    public Object deferred;

    public ResultContinuation(StateMachine stateMachine, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner = stateMachine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.deferred = obj;
        this.result |= Integer.MIN_VALUE;
        return this.owner.resume(this);
    }
}
