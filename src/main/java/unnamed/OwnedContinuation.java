/*
 * A continuation that records the resumed value, sets the top bit of stateBits and re-enters
 * ResultProcessor.process with its owner and itself.
 */
package unnamed;

public final class OwnedContinuation extends AbstractChildJob {
    public final ResultProcessor owner;

    public OwnedContinuation(ResultProcessor owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    public ResultProcessor delegate;
    public Object result;
    public int stateBits;
    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        this.stateBits = this.stateBits | Integer.MIN_VALUE;
        return ResultProcessor.process(this.owner, this);
    }
}
