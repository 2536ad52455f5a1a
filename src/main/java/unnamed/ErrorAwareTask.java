package unnamed;

public final class ErrorAwareTask extends CancellableJob implements ResumeHandler2 {
   @Override
   public final void onFailure(Throwable throwable, boolean handled) {
      // Goes to the global handler only when neither handleFailure nor the caller has handled it.
      if (this.handler.handleFailure(throwable, false) || handled) {
         return;
      }
      TranslationRouteUtils.handleCoroutineException(this.context, throwable);
   }

   @Override
   public final void onSuccessValue(Object value) {
      // The value is ignored; completion always carries null.
      this.handler.complete(null);
   }

   public ErrorAwareTask(JobContext context, ResultChannel channel, boolean initParent, boolean active) {
      super(context, channel, initParent, active);
   }
}
