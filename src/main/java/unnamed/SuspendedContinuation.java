/*
 * Continuation for FrameDispatcher. On resumption it saves the outcome, sets the sign bit of label
 * and calls owner.drainAndNotify again with itself.
 */
package unnamed;

public final class SuspendedContinuation extends BaseContinuation {
  public Object result;
  public int label;
  public final FrameDispatcher owner;
  public Throwable failure;

  public SuspendedContinuation(FrameDispatcher owner, BaseContinuation completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object outcome) {
    this.result = outcome;
    this.label |= Integer.MIN_VALUE;
    return this.owner.drainAndNotify(this);
  }
}
