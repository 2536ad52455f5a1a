/*
 * Suspension frame for Callbacks.awaitSelect. Its fields keep values across a suspension, and
 * resuming stores the result and re-enters awaitSelect with this frame.
 */
package unnamed;

public final class PipelineContinuation extends AbstractChildJob {
   public SessionProvider segment;
   public UserControlMessage waiter;
   public Codec clause;
   public EventData select;
   public Object result;
   public int label;
   public final Callbacks owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit of label lets awaitSelect tell a resumed call from a first call.
      this.label |= Integer.MIN_VALUE;
      // The null arguments are passed because the state needed to continue is held in this frame's
      // fields.
      return this.owner.awaitSelect(null, null, this);
   }

   public PipelineContinuation(Callbacks owner, AbstractChildJob completion) {
      super(completion);
      this.owner = owner;
   }
}
