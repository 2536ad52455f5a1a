/*
 * Resumes a suspended delay: invokeSuspend stores the incoming value, sets the top bit of state
 * and calls ResultHelper.delay again with this object.
 */
package unnamed;

public final class DelayedContinuation
extends AbstractChildJob {
    public RegexMatcher owner;
    public Object value;
    public int state;

    public DelayedContinuation(Connector connector) {
        super(connector);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.value = object;
        this.state |= Integer.MIN_VALUE;
        return ResultHelper.delay(0L, null, this);
    }
}
