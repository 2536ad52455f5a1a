/*
 * Holds the state of a suspended frame read: invokeSuspend stores the resumed result, sets the
 * sign bit of label, and calls LiveTranslatorUtils.readFrame again with this object as
 * continuation.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ByteBufferContinuation extends AbstractChildJob {
    public ByteSource source;
    public ByteBuffer buffer;
    public Object result;
    public int label;

    public ByteBufferContinuation(Connector connector) {
        super(connector);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return LiveTranslatorUtils.readFrame(null, null, this);
    }
}
