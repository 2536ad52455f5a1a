/*
 * Holds suspended-call state for ContinuationDispatcher.write, with fields typed for its input,
 * sink, state and channel. invokeSuspend records the result, sets counter's sign bit and re-enters
 * write with this object.
 */
package unnamed;

public final class DispatcherWriteContinuation extends AbstractChildJob {
    public WriteInput input;
    public BufferWriter sink;
    public WriteState state;
    public BufferedReadChannel channel;
    public Object result2;
    public int counter;
    public final ContinuationDispatcher dispatcher;

    public DispatcherWriteContinuation(ContinuationDispatcher dispatcher, AbstractChildJob parent) {
        super(parent);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result2 = result;
        this.counter |= Integer.MIN_VALUE;
        return this.dispatcher.write(null, null, this);
    }
}
