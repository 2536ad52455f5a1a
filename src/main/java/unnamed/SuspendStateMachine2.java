/*
 * Resumes Base64Encoder.encode: invokeSuspend stores the resumed result, sets the sign bit of
 * labelBits and calls encode again, passing itself as the continuation.
 */
package unnamed;

import java.io.IOException;

public final class SuspendStateMachine2 extends AbstractChildJob {
    public byte[] outputBytes, inputBytes;
    public int labelBits;
    public final Base64Encoder parent3;
    public Object resultValue;

    public SuspendStateMachine2(final Base64Encoder encoder, final AbstractChildJob parent2) {
        super(parent2);
        parent3 = encoder;
    }

    @Override
    public final Object invokeSuspend(final Object result) throws IOException {
        this.resultValue = result;
        this.labelBits |= Integer.MIN_VALUE;
        return parent3.encode(null, null, this);
    }
}
