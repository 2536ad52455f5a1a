package unnamed;

/**
 * The frame of a suspend lambda that is not itself a frame, started in context: the first resume
 * runs block on receiver, the second passes its result on.
 */
public final class ContextFrame extends AbstractChildJob {
    public final BiCallback block;
    public final Object receiver;
    public int label;

    public ContextFrame(Connector completion, CoroutineContext context, BiCallback block, Object receiver) {
        super(completion, context);
        this.block = block;
        this.receiver = receiver;
    }

    @Override
    public Object invokeSuspend(Object result) {
        switch (label) {
            case 0:
                label = 1;
                ResultHelper.throwOnFailure(result);
                return block.apply(receiver, this);
            case 1:
                label = 2;
                ResultHelper.throwOnFailure(result);
                return result;
            default:
                throw new IllegalStateException("This coroutine had already completed");
        }
    }
}
