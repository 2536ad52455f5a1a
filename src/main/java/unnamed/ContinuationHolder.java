/*
 * Holds suspended-call state for Base64Encoder.process. invokeSuspend stores the resumed result,
 * sets the sign bit of counter, and re-enters process with this object as the continuation.
 */
package unnamed;

public final class ContinuationHolder extends AbstractChildJob {
    public byte[] buffer;
    public int counter;
    public Object result2;
    public final Base64Encoder encoder;

    public ContinuationHolder(Base64Encoder encoder, AbstractChildJob parent) {
        super(parent);
        this.encoder = encoder;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result2 = result;
        this.counter |= Integer.MIN_VALUE;
        return this.encoder.process(null, this);
    }
}
