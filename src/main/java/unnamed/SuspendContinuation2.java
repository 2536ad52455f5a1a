/*
 * Holds the continuation state for Base64Encoder.process. invokeSuspend stores the resumed value,
 * sets label's sign bit, and re-enters process with itself as the continuation.
 */
package unnamed;

public final class SuspendContinuation2
extends AbstractChildJob {
    public final Base64Encoder owner;
    public Object result;
    public int label;

    public SuspendContinuation2(Base64Encoder owner, AbstractChildJob continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        result = object;
        label |= Integer.MIN_VALUE;
        return owner.process(null, null, this);
    }
}
