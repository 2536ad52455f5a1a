/*
 * Holds state for one suspended call in SuspendOwner: invokeSuspend stores the resumed value, sets
 * the sign bit of bits and calls resumeFrame again with null arguments and this frame.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class SuspendFrameA extends AbstractChildJob {
  public Object state;
  public int bits;

  public SuspendFrameA(SuspendOwner owner, AbstractChildJob completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public Object invokeSuspend(Object result) {
    this.state = result;
    this.bits |= Integer.MIN_VALUE;
    return owner.resumeFrame(null, null, this);
  }

  public final SuspendOwner owner;
  public byte flags;
  public ByteBuffer buffer;
  public long offset;
  public IndexedContinuation result;
}
