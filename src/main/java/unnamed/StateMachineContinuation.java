package unnamed;

/**
 * Keeps the locals and labels of a suspended call so the owner's process can pick up where it
 * stopped.
 */
public final class StateMachineContinuation extends AbstractChildJob {
    public final CoroutineImpl owner;
    public BufferedReadChannel stream;
    public CancellationListener pipe;
    public ChannelIterator stream_;
    public int label2;
    public int data;
    public int label;
    public int length;
    public long skip;
    public Object result;
    public int stay;

    public StateMachineContinuation(CoroutineImpl coroutineImpl, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner = coroutineImpl;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of stay, then re-enters the owner's process with this frame.
        this.stay |= Integer.MIN_VALUE;
        return this.owner.process(null, this);
    }
}
