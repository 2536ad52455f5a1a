/*
 * Receives audio focus changes from the platform and passes them on to the owning
 * TranslationAudioOutput.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final TranslationAudioOutput owner;

    public AudioFocusListener(TranslationAudioOutput translationAudioOutput) {
        this.owner = translationAudioOutput;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        TranslationAudioOutput translationAudioOutput = this.owner;
        // Any change other than a focus gain stops the output.
        if (i != 1) {
            // The owner is told on its main-thread path, with a fixed message, to stop with an
            // error. Nothing here tries to regain focus.
            translationAudioOutput.stopWithErrorOnMain("\u97f3\u9891\u7126\u70b9\u5df2\u4e22\u5931\uff0c\u5df2\u6e05\u7a7a\u5e76\u505c\u6b62\uff1b\u8bf7\u624b\u52a8\u91cd\u65b0\u5f00\u59cb");
        } else {
            // On a gain (value 1, AudioManager.AUDIOFOCUS_GAIN) the call only checks that the
            // owner is not null. Output is not resumed here.
            translationAudioOutput.getClass();
        }
    }
}
