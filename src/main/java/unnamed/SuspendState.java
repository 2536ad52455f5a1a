/*
 * Resumption object for ChannelOwner.advance: it saves the result, sets label's sign bit, and
 * re-enters with itself.
 */
package unnamed;

public final class SuspendState extends AbstractChildJob {
   public Object result;
   public int label;
   public final ChannelOwner owner;

   public SuspendState(ChannelOwner owner, AbstractChildJob completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return ChannelOwner.advance(this.owner, null, 0, 0, this);
   }
}
