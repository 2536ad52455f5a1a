/*
 * Runs a suspending block once as a restricted coroutine continuation. On first resumption it
 * calls the block with the context and itself as continuation. A later resumption returns the
 * block's result. Any further resumption fails.
 */
package unnamed;

public final class RestrictedBlockContinuation extends RestrictedContinuation {

   public final BiCallback body;
   public final Connector context;
   /**
    * 0 means not started, 1 means the block has started, and 2 means completed.
    */
   public int state;

   public RestrictedBlockContinuation(Connector parent, Connector context, BiCallback block) {
      super(parent);
      this.body = block;
      this.context = context;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      int state = this.state;
      if (state != 0) {
         if (state == 1) {
            this.state = 2;
            // A failed result is rethrown here instead of being returned.
            ResultHelper.throwOnFailure(result);
            return result;
         } else {
            RequestHandler2.failIllegalState("This coroutine had already completed");
            return null;
         }
      } else {
         // The state advances before the body runs, so a resumption after the body suspends takes
         // the completion path.
         this.state = 1;
         ResultHelper.throwOnFailure(result);
         BiCallback body = this.body;
         return body.apply(this.context, this);
      }
   }
}
