/*
 * Resumption frame for Base64Encoder.write: it saves the incoming result, sets the label's top bit
 * and re-invokes write with a null first argument and this frame.
 */
package unnamed;

import java.io.IOException;

public final class StreamResumeCall extends AbstractChildJob {
    public final Base64Encoder owner;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.write(null, this);
    }

    public StreamResumeCall(Base64Encoder encoder, AbstractChildJob completion) {
        super(completion);
        this.owner = encoder;
    }
}
