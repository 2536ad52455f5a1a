/*
 * Holds the state of a suspended dispatcher stop: invokeSuspend records the resumed result, sets
 * the sign bit of label and calls stop(false, this) on the stored dispatcher.
 */
package unnamed;

public final class DispatcherStopContinuation extends AbstractChildJob {
    public boolean flag;
    public Object result;
    public int label;
    /**
     * Set once in the constructor, so every resume stops the same dispatcher.
     */
    public final FrameDispatcher dispatcher;

    public DispatcherStopContinuation(FrameDispatcher dispatcher, AbstractChildJob continuation) {
        super(continuation);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.dispatcher.stop(false, this);
    }
}
