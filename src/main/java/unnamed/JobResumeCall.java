/*
 * Continuation frame for the Callbacks state machine. On resume it stores the value, sets the
 * label's top bit and re-enters handle with this frame, so the machine continues where it
 * suspended.
 */
package unnamed;

public final class JobResumeCall extends AbstractChildJob {
    public SessionProvider sinkState;
    public Codec sourceState;
    public Object argument;
    public final Callbacks stateMachine;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.argument = obj;
        this.label |= Integer.MIN_VALUE;
        return this.stateMachine.handle(null, this);
    }

    public JobResumeCall(Callbacks callbacks, AbstractChildJob completion) {
        super(completion);
        this.stateMachine = callbacks;
    }
}
