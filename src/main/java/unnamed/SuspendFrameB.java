/*
 * Resume point for FrameDispatcher.start: invokeSuspend records the result, sets the high bit of
 * bits and calls start again with this frame.
 */
package unnamed;

public final class SuspendFrameB extends AbstractChildJob {
  public Object result;
  public int bits;

  public SuspendFrameB(FrameDispatcher owner, AbstractChildJob completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public Object invokeSuspend(Object result) {
    this.result = result;
    this.bits |= Integer.MIN_VALUE;
    return owner.start(this);
  }

  public final FrameDispatcher owner;
}
