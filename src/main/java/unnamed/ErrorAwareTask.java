package unnamed;

public final class ErrorAwareTask extends CancellableJob implements ChannelSender {
   @Override
   public final void onCancelled(Throwable throwable, boolean handled) {
      // Goes to the global handler only when neither closing the channel nor the caller has
      // handled it.
      if (this.channel.g(throwable, false) || handled) {
         return;
      }
      TranslationRouteUtils.reportException(this.context, throwable);
   }

   @Override
   public final void onCompleted(Object value) {
      // The value is ignored; completion always carries null.
      this.channel.g(null, false);
   }

   public ErrorAwareTask(CoroutineContext context, BufferedChannel channel, boolean initParent, boolean active) {
      super(context, channel, initParent, active);
   }
}
