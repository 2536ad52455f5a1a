package unnamed;

/**
 * The frame of a suspended ResultHelper.awaitDelay call: the holder of its timeout coroutine,
 * the label it resumes at and the result it resumes with.
 */
public final class TimeoutContinuation extends AbstractChildJob {
    public Holder holder;
    public Object result;
    public int label;

    public TimeoutContinuation(Connector completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks the call as a resumption of this frame.
        this.label |= Integer.MIN_VALUE;
        return ResultHelper.awaitDelay(0L, null, this);
    }
}
