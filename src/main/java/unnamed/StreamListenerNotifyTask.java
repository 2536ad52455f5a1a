/*
 * Runnable that delivers a key and boolean flag to one of two listeners, picked by which
 * constructor built it. Kind 0 calls onStatus on a RealtimeSpeechSession's listener; kind 1 calls
 * onFlag on the stream of an AccountClient's channel. The values are fixed at construction, so a
 * task run later reports the state captured when it was created.
 */
package unnamed;

public final class StreamListenerNotifyTask implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean enabled;
   public final String key;

   public StreamListenerNotifyTask(RealtimeSpeechSession target, String key, boolean enabled) {
      this.kind = 0;
      this.target = target;
      this.key = key;
      this.enabled = enabled;
   }

   public StreamListenerNotifyTask(AccountClient client, boolean enabled, String key) {
      this.kind = 1;
      this.target = client;
      this.enabled = enabled;
      this.key = key;
   }

   @Override
   public final void run() {
      String key;
      boolean enabled;
      Object target;
      switch(this.kind) {
         case 0:
            key = this.key;
            enabled = this.enabled;
            target = this.target;
            ((RealtimeSpeechSession)target).listener.onStatus(key, enabled);
            break;
         default:
            key = this.key;
            enabled = this.enabled;
            target = this.target;
            // The channel field is cast, so a non-ClientChannel value throws ClassCastException
            // here.
            ClientChannel channel = (ClientChannel)((AccountClient)target).channel;
            channel.stream.onFlag(key, enabled);
            break;
      }

   }
}
