/*
 * Resumption object for readFromChannel: it stores the result, marks state with the sign bit, and
 * calls back in with itself.
 */
package unnamed;

import java.io.IOException;

public final class ResumeState extends AbstractChildJob {
   public Object result;
   public int state;
   public MutableInt holder;

   public ResumeState(Connector completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) throws IOException {
      this.result = result;
      this.state |= Integer.MIN_VALUE;
      return TranslationRouteUtils.readFromChannel(null, null, this);
   }
}
