package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Stops the external translated-voice output when Android reports that audio is about to become
 * noisy, that is, the wired output was unplugged and sound would fall back to the speaker.
 */
public final class NoisyReceiver extends BroadcastReceiver {
    public final TranslationAudioOutput output;

    public NoisyReceiver(TranslationAudioOutput output) {
        this.output = output;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            output.stopWithErrorOnMain("有线送声设备已断开，已静音停止");
        }
    }
}
