package unnamed;

import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;

import com.dorneto.livetranslator.SessionService;

/**
 * Watches the route of an external-audio device. For the output track it stops playback once the
 * sound leaves the chosen wired output; for the microphone recorder (service set) it has the live
 * output check that the recorder still uses the chosen input.
 */
public final class RoutingListener implements AudioTrack.OnRoutingChangedListener {
   public final TranslationAudioOutput output;
   public final SessionService service;
   public final AudioRecord record;

   public RoutingListener(TranslationAudioOutput output) {
      this.output = output;
      this.service = null;
      this.record = null;
   }

   public RoutingListener(SessionService service, AudioRecord record) {
      this.output = null;
      this.service = service;
      this.record = record;
   }

   @Override
   public final void onRoutingChanged(AudioRouting router) {
      if (service != null) {
         service.externalOutput.checkRoutedDevice(record);
         return;
      }
      onRoutingChanged((AudioTrack) router);
   }

   @Override
   public final void onRoutingChanged(AudioTrack track) {
      TranslationAudioOutput output = this.output;
      synchronized (output.lock) {
         // Holding the output lock, this stops playback only when output is active, the route
         // check fails and the stored route state reports a change.
         if (output.active && !output.checkRoute() && output.routeState.hasChanged()) {
            output.stopWithErrorOnMain("实际送声出口已改变，已静音停止");
         }
      }
   }
}
