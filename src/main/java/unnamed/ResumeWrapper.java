/*
 * Continuation frame for StateMachine.execute: on resume it saves the result, sets the top bit of
 * label, and calls execute again with itself, returning whatever execute returns.
 */
package unnamed;

public final class ResumeWrapper extends AbstractChildJob {
   public Object result;
   public int label;
   public final StateMachine owner;

   public ResumeWrapper(StateMachine owner, AbstractChildJob completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.execute(this);
   }
}
