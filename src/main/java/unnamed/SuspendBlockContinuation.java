/*
 * Runs a two-argument block once as a coroutine step, passing receiver and this continuation, then
 * returns the result passed to the next resume. state moves from 0 to 1 to 2, and any resume after
 * that fails as already completed.
 */
package unnamed;

public final class SuspendBlockContinuation extends AbstractChildJob
{
    public int state;
    public final BiCallback block;
    public final Connector receiver;
    
    public SuspendBlockContinuation(final Connector connector, final CoroutineContext coroutineContext, final BiCallback block, final Connector receiver) {
        super(connector, coroutineContext);
        this.block = block;
        this.receiver = receiver;
    }
    
    @Override
    public final Object invokeSuspend(Object o) {
        // Every live branch first rethrows any failure carried in o through
        // ResultHelper.throwOnFailure.
        switch (this.state) {
            default: {
                RequestHandler2.failIllegalState("This coroutine had already completed");
                return null;
            }
            case 1: {
                this.state = 2;
                ResultHelper.throwOnFailure(o);
                return o;
            }
            case 0: {
                // state advances before the block runs, so the next resume goes to case 1. The
                // block's return value goes straight back to the caller.
                this.state = 1;
                ResultHelper.throwOnFailure(o);
                final BiCallback block = this.block;
                ContinuationHelpers.checkFunctionArity(2, block);
                return block.apply(this.receiver, this);
            }
        }
    }
}
