/*
 * Holds suspension state for BufferedReadChannel.awaitData; on resume it saves the delivered value
 * in result, sets the top bit of label while keeping its lower bits, and calls awaitData again
 * with itself.
 */
package unnamed;

public final class AwaitDataContinuation extends AbstractChildJob {
    public final BufferedReadChannel dispatcher;
    public BufferedReadChannel owner;
    public Object result;
    public int state;
    public int label;

    public AwaitDataContinuation(BufferedReadChannel bufferCursor, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.dispatcher = bufferCursor;
    }

    @Override // unnamed.AbstractChildJob
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.dispatcher.awaitData(this);
    }
}
