/*
 * Resume state for the suspending Callbacks.translate. invokeSuspend stores the resumed value,
 * sets the top bit of labelState, and re-enters translate with this object.
 */
package unnamed;

public final class TranslateContinuation extends AbstractChildJob {
    public Object value;

    public Codec codec;
    public SessionProvider scope;

    public int labelState;

    public final Callbacks mContext;

    public TranslateContinuation(Callbacks visitor, AbstractChildJob continuation) {
        super(continuation);
        this.mContext = visitor;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        labelState |= Integer.MIN_VALUE;
        return mContext.translate(null, this);
    }
}
