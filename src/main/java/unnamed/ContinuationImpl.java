/*
 * Keeps a suspended read's state: invokeSuspend stores the resumed result, marks state, and
 * re-enters LiveTranslatorUtils.read with itself as continuation.
 */
package unnamed;

import java.io.EOFException;

public final class ContinuationImpl extends AbstractChildJob {
    public DefaultViewFactory owner;
    public Object value;
    public int state;

    public ContinuationImpl(Connector completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) throws EOFException {
        this.value = result;
        // sign bit marks a resumed call
        this.state |= 0x80000000;

        return LiveTranslatorUtils.read(null, this);
    }
}
