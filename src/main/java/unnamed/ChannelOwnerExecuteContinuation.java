/*
 * Resumption frame for `ChannelOwner.execute`. It stores the resumed value in `result`, sets the
 * sign bit of `stay`, and re-enters `execute` with itself so the call continues from its saved
 * state.
 */
package unnamed;

public final class ChannelOwnerExecuteContinuation extends AbstractChildJob {
    public final ChannelOwner owner;
    public Object result;
    public int stay;

    public ChannelOwnerExecuteContinuation(ChannelOwner channelOwner, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner = channelOwner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stay |= Integer.MIN_VALUE;
        return ChannelOwner.execute(this.owner, this);
    }
}
