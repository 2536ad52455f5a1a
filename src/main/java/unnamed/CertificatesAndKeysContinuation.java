/*
 * Resumption object for StateMachine.process: it saves the result, marks label with the sign bit,
 * and re-enters process with itself.
 */
package unnamed;

public final class CertificatesAndKeysContinuation extends AbstractChildJob {
   public Object result;
   public int label;
   public EncryptionInfo target;
   public RegexMatcher tag;
   public Base64Encoder holder;
   public WorkItem type;
   public final StateMachine owner;

   public CertificatesAndKeysContinuation(StateMachine owner, AbstractChildJob completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.process(this);
   }
}
