/*
 * Resume state for the suspending FrameDispatcher.runWithRetry. invokeSuspend stores the resumed
 * value, sets the top bit of labelState, and re-enters runWithRetry with this object.
 */
package unnamed;

public final class ProbeContinuation extends AbstractChildJob {
    public Object value;

    public TlsAlertSender result;
    public Frame frame;
    public int labelState;

    public final FrameDispatcher mContext;

    public ProbeContinuation(FrameDispatcher objectWebSocketReader, AbstractChildJob continuation) {
        super(continuation);
        this.mContext = objectWebSocketReader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        labelState |= Integer.MIN_VALUE;
        return mContext.runWithRetry(null, this);
    }
}
