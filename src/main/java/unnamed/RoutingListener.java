/*
 * Listens for AudioTrack routing changes and, under the output's lock, stops an active translation
 * audio output with an error when its route check fails.
 */
package unnamed;

import android.media.AudioTrack;

public final class RoutingListener implements AudioTrack.OnRoutingChangedListener {
   public final TranslationAudioOutput output;

   public RoutingListener(TranslationAudioOutput output) {
      this.output = output;
   }

   @Override
   public final void onRoutingChanged(AudioTrack track) {
      TranslationAudioOutput output = this.output;
      synchronized (output.lock) {
         // checkRoute runs only while the output is active, and hasChanged runs only after
         // checkRoute returns false; the message says the real output changed and playback was
         // muted and stopped.
         if (output.active && !output.checkRoute() && output.routeState.hasChanged()) {
            output.stopWithErrorOnMain("实际送声出口已改变，已静音停止");
         }
      }
   }
}
