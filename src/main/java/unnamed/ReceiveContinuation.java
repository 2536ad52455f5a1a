/*
 * Suspension frame for TranslationRouteUtils.readByteSuspend. When resumed, it records the result,
 * marks label and calls readByteSuspend again with this frame.
 */
package unnamed;

import java.io.EOFException;

public final class ReceiveContinuation extends AbstractChildJob {
   public BufferWriter channelState;
   public Object result;
   public int label;

   @Override
   public final Object invokeSuspend(Object result) throws EOFException
   {
      this.result = result;
      // The sign bit of label tells readByteSuspend that this is a resumed call.
      this.label |= Integer.MIN_VALUE;
      return TranslationRouteUtils.readByteSuspend(null, this);
   }

   public ReceiveContinuation(Connector context) {
      super(context);
   }
}
