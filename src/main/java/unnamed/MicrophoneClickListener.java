package unnamed;

import android.media.AudioDeviceInfo;
import android.view.View;

/**
 * A device button of the two-phone audio setup: records the chosen device id in the shared cell
 * the ready button reads; kind 0 is the microphone, kind 1 the output.
 */
public final class MicrophoneClickListener implements View.OnClickListener {
    public final int[] selected;
    public final AudioDeviceInfo device;
    public final int kind;

    public MicrophoneClickListener(int[] selected, AudioDeviceInfo device, int kind) {
        this.selected = selected;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        selected[0] = device.getId();
    }
}
