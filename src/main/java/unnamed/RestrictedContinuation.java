/*
 * Continuation base for restricted suspension: its context is always EmptyContext, and the
 * constructor rejects a completion with any other context.
 */
package unnamed;

public abstract class RestrictedContinuation extends BaseContinuation {
   public RestrictedContinuation(Connector completion) {
      super(completion);
      // A null completion is accepted; only a non-empty context fails.
      if (completion != null && completion.getContext() != EmptyContext.INSTANCE) {
         RequestHandler2.failIllegalArgument("Coroutines with restricted suspension must have EmptyCoroutineContext");
         throw null;
      }

   }

   @Override
   public final CoroutineContext getContext() {
      return EmptyContext.INSTANCE;
   }
}
