/*
 * Resumption holder for the owner's handle: it stores the resumed result in value, sets the top
 * bit of flags, and re-enters handle with itself.
 */
package unnamed;

public final class ReceiveOrNullContinuation extends AbstractChildJob {
    public Object value;
    public final SelectorHost owner;
    public LockFreeTaskQueue op;
    public int flags;

    public ReceiveOrNullContinuation(SelectorHost owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.handle(null, this);
    }
}
