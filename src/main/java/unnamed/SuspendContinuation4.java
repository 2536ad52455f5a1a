package unnamed;

public final class SuspendContinuation4 extends AbstractChildJob {
    public boolean flag;
    public Object result;
    public int label;
    public final FrameDispatcher dispatcher;

    public SuspendContinuation4(FrameDispatcher dispatcher, AbstractChildJob continuation) {
        super(continuation);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit of label flags this call as a resumption to stop.
        this.label |= Integer.MIN_VALUE;
        return this.dispatcher.stop(false, this);
    }
}
