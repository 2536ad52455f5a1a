/*
 * Updates the panel's speed label on every progress change, whether the user or the code moved the
 * bar; starting and stopping a touch do nothing.
 */
package unnamed;

import android.widget.SeekBar;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final VoicePreviewPanel panel;

    public SeekBarProgressListener(VoicePreviewPanel voicePreviewPanel) {
        this.panel = voicePreviewPanel;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.panel.updateSpeedLabel();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
