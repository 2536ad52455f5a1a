/*
 * Continuation for a suspended StateMachine call. invokeSuspend stores the outcome in result, sets
 * the sign bit of label and re-enters owner.step with this object.
 */
package unnamed;

public final class SuspendedCall extends BaseContinuation {
  public Object result;
  public int label;
  public final StateMachine owner;

  public SuspendedCall(StateMachine continuation, BaseContinuation completion) {
    super(completion);
    this.owner = continuation;
  }

  @Override
  public final Object invokeSuspend(Object outcome) {
    this.result = outcome;
    // Integer.MIN_VALUE sets only the sign bit, so the lower label bits are kept.
    this.label |= Integer.MIN_VALUE;
    return this.owner.step(this);
  }
}
