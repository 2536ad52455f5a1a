/*
 * Suspension state for LiveTranslatorUtils.readShortValue: invokeSuspend stores the resumed value,
 * sets the sign bit of resultFlags and calls readShortValue again with this object.
 */
package unnamed;

import java.io.EOFException;

public final class ReadShortContinuation extends AbstractChildJob {
    public CoroutineContext state;
    public int step;
    public Object result;
    public int resultFlags;

    public ReadShortContinuation(Connector connector) {
        super(connector);
    }

    @Override
    public final Object invokeSuspend(Object obj) throws EOFException {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return LiveTranslatorUtils.readShortValue(null, this);
    }
}
