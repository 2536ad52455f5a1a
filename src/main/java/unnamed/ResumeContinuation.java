/*
 * Continuation that stores the resumed result, sets the high bit of resultState, and re-enters
 * ResultProcessor.process with itself.
 */
package unnamed;

public final class ResumeContinuation extends AbstractChildJob {
    public Object result;
    public final ResultProcessor owner;
    public int resultState;
    public boolean started;

    public ResumeContinuation(ResultProcessor owner, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return ResultProcessor.process(this.owner, false, this);
    }
}
