/*
 * Continuation for FrameReader, carrying position, buffer, reader, decoder and count as fields. On
 * resumption it saves the outcome, sets the sign bit of label and calls readFrame with null for
 * both leading arguments and itself as the continuation.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class SuspendedReadOperation extends BaseContinuation {
  public long position;
  public ByteBuffer buffer;
  public Frame reader;
  public IndexedContinuation decoder;
  public int count;
  public Object result;
  public int label;
  public final FrameReader owner;

  public SuspendedReadOperation(FrameReader continuation, BaseContinuation completion) {
    super(completion);
    this.owner = continuation;
  }

  @Override
  public final Object invokeSuspend(Object outcome) {
    this.result = outcome;
    this.label |= Integer.MIN_VALUE;
    return this.owner.readFrame(null, null, this);
  }
}
