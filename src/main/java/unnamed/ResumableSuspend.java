package unnamed;

/**
 * Stores the resumed value and re-enters the owning state machine with this object.
 */
public final class ResumableSuspend extends AbstractChildJob {
    public final StateMachine owner;
    public Object value;
    public BufferWriter resultHolder;
    public int state;

    public ResumableSuspend(StateMachine stateMachine, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner = stateMachine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Sets the high bit of the state before handing control back to the owner.
        this.state = this.state | Integer.MIN_VALUE;
        this.value = obj;
        return owner.execute(this);
    }
}
