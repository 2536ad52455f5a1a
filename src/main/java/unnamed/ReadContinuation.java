/*
 * Resume state for TranslationRouteUtils.readBytesSuspend. invokeSuspend stores the result, sets
 * the top bit of labelState, and calls back in with this object and null or 0 arguments.
 */
package unnamed;

import java.io.EOFException;

public final class ReadContinuation extends AbstractChildJob {
    public Object result;
    public int labelState;

    public byte[] buffer;
    public int offset, limit;
    public BufferCursor decoder;

    public ReadContinuation(Connector completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) throws EOFException {
        this.result = result;
        labelState |= Integer.MIN_VALUE;
        return TranslationRouteUtils.readBytesSuspend(null, null, 0, this);
    }
}
