package unnamed;

/**
 * The frame of a suspend lambda that is not itself a frame, started with restricted suspension
 * (empty context): the first resume runs block on receiver, the second passes its result on.
 */
public final class RestrictedFrame extends RestrictedContinuation {
    public final Object receiver;
    public final BiCallback block;
    public int label;

    public RestrictedFrame(Connector completion, Object receiver, BiCallback block) {
        super(completion);
        this.receiver = receiver;
        this.block = block;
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
