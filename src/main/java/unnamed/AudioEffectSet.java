/*
 * Holds either a byte array or an array of three Android audio effects tied to one audio session,
 * and clears or releases them on close. createEffects tries automatic gain control, then acoustic
 * echo cancellation, then noise suppression. It stores each created effect in its slot, or null
 * when the device lacks the effect or creation throws. close then zeroes the byte array or
 * releases each non-null effect and empties its slot, so a second close releases nothing again.
 */
package unnamed;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.Arrays;

public final class AudioEffectSet implements AutoCloseable {

    // 0: target is a byte buffer, 1: target is an array of audio effects
    public final int type;

    public final Object target;

    public AudioEffectSet() {
        this.type = 1;
        // Three slots, filled by createEffects in fixed order: 0 gain control, 1 echo canceler, 2
        // noise suppressor.
        this.target = new AudioEffect[3];
    }

    /**
     * audioRecordId is passed to each effect's create call as the audio session id.
     */
    public static AudioEffectSet createEffects(int audioRecordId) {
        AudioEffectSet audioEffectSet = new AudioEffectSet();
        StringBuilder result = new StringBuilder();
        String[] names = {"\u81ea\u52a8\u589e\u76ca", "\u56de\u58f0\u6d88\u9664", "\u964d\u566a"};

        for (int i = 0; i < 3; i++) {
            String status = "\u8bbe\u7f6e\u672a\u786e\u8ba4";
            try {
                AudioEffect effect = null;

                // The slot index picks the effect: i == 0 gain control, i == 1 echo canceler,
                // otherwise (i == 2) noise suppressor. Each is created only when its isAvailable
                // reports support, so an unsupported one leaves effect null.
                if (i != 0) {
                    if (i != 1) {
                        if (NoiseSuppressor.isAvailable()) {
                            effect = NoiseSuppressor.create(audioRecordId);
                        }
                    } else if (AcousticEchoCanceler.isAvailable()) {
                        effect = AcousticEchoCanceler.create(audioRecordId);
                    }
                } else if (AutomaticGainControl.isAvailable()) {
                    effect = AutomaticGainControl.create(audioRecordId);
                }

                ((AudioEffect[]) audioEffectSet.target)[i] = effect;

                if (effect != null) {
                    // automatic gain control is switched off, the other effects are switched on
                    boolean enabled = i != 0;
                    int result2 = effect.setEnabled(enabled);

                    // Both a zero return code from setEnabled and a matching getEnabled read-back
                    // are required before the status changes.
                    if (result2 == 0 && effect.getEnabled() == enabled) {
                        status = enabled ? "\u5df2\u542f\u7528" : "\u5df2\u5173\u95ed";
                    }
                } else {
                    status = "\u8bbe\u5907\u672a\u63d0\u4f9b";
                }
            } catch (RuntimeException | LinkageError error) {
                // ignored
            }

            if (i > 0) {
                result.append("\uff1b");
            }

            result.append(names[i]);
            result.append('\uff1a');
            result.append(status);
        }

        return audioEffectSet;
    }

    @Override
    public final void close() {
        // Any type other than 0 falls to the effects branch.
        switch (this.type) {
            case 0:
                // wipe the buffer
                Arrays.fill((byte[]) this.target, (byte) 0);
                return;
            default:
                AudioEffect[] effects = (AudioEffect[]) this.target;
                for (int i = 0; i < effects.length; i++) {
                    AudioEffect effect = effects[i];
                    // The slot is cleared before release, so a repeated close finds null and skips
                    // it, and a release that throws still leaves the slot empty.
                    effects[i] = null;
                    if (effect != null) {
                        try {
                            effect.release();
                        } catch (RuntimeException error) {
                            // ignored
                        }
                    }
                }
        }
    }

    /**
     * Keeps the caller's array reference itself, so close zeroes that same array in place.
     */
    public AudioEffectSet(byte[] array) {
        this.type = 0;
        this.target = array;
    }
}
