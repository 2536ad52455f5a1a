/*
 * Resume point for TranslationRouteUtils.readBufferSuspend: invokeSuspend stores the result, sets
 * the high bit of bits and calls it again with null, 0 and this frame, so it can throw
 * EOFException.
 */
package unnamed;

import java.io.EOFException;

public final class SuspendFrameC extends AbstractChildJob {

  public SuspendFrameC(Connector completion) {
    super(completion);
  }

  @Override
  public Object invokeSuspend(Object result) throws EOFException {
    this.result = result;
    this.bits |= Integer.MIN_VALUE;
    return TranslationRouteUtils.readBufferSuspend(null, 0, this);
  }

  public BufferWriter writer;
  public BufferCursor cursor;
  public Object result;
  public int bits;
  public int state;
}
