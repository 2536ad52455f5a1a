/*
 * Suspension frame for Reader.read. When resumed, it records the result and calls read again,
 * passing itself as the frame.
 */
package unnamed;

import java.io.IOException;

public final class HandlerContinuation extends AbstractChildJob {
   public Object input;
   public int label;
   public final Reader reader;

   @Override
   public final Object invokeSuspend(Object result) throws IOException {
      this.input = result;
      // Sets the sign bit of label, which read can test to tell a resumed call from a fresh one.
      this.label |= Integer.MIN_VALUE;
      return this.reader.read(this);
   }

   public HandlerContinuation(Reader reader, AbstractChildJob completion) {
      super(completion);
      this.reader = reader;
   }
}
