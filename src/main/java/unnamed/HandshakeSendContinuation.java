/*
 * Holds suspension state for StateMachine.execute; on resume it saves the delivered value in
 * result, sets the top bit of label and calls execute again with itself.
 */
package unnamed;

public final class HandshakeSendContinuation extends AbstractChildJob {
    public final StateMachine owner2;
    public TlsRecord owner;
    public Object result;
    public int label;

    public HandshakeSendContinuation(StateMachine stateMachine, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner2 = stateMachine;
    }

    @Override // unnamed.AbstractChildJob
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner2.execute(null, null, this);
    }
}
