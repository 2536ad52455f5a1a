/*
 * Stores the resume value and state for a suspended Base64Encoder.process call, and re-enters
 * process with itself when resumed.
 */
package unnamed;

import java.io.IOException;

public final class ResumableContinuation extends AbstractChildJob {
    public final Base64Encoder function;
    public int state;
    public Object result;
    public byte[] buffer;
    public Codec context2;

    public ResumableContinuation(Base64Encoder function, AbstractChildJob continuation) {
        super(continuation);
        this.function = function;
    }

    @Override
    public final Object invokeSuspend(Object result) throws IOException {
        this.result = result;
        // Setting the sign bit leaves the low state bits unchanged.
        this.state |= Integer.MIN_VALUE;
        return function.process(null, this);
    }
}
