/*
 * Runs one voice preview panel action picked by kind; the target panel is the only state it uses.
 */
package unnamed;

import android.view.View;

public final class ViewActionRunnable
implements Runnable {
    public final int kind;
    public final VoicePreviewPanel target;

    @Override
    public final void run() {
        switch (this.kind) {
            // Any kind outside 0 to 5 republishes the service status and then rebuilds the panel,
            // the same steps as kind 1.
            default: {
                this.target.service.publishStatus();
                this.target.rebuild();
                return;
            }
            case 5: {
                this.target.applyVoice(true);
                return;
            }
            case 4: {
                this.target.applyVoice(false);
                return;
            }
            case 3: {
                // Sets a fixed voice id and puts the speed bar at 50.
                this.target.voiceInput.setText("en_female_dacey_uranus_bigtts");
                this.target.speedBar.setProgress(50);
                return;
            }
            case 2: {
                View voiceInput = this.target.voiceInput;
                // 0 is View.VISIBLE and 8 is View.GONE, so each run switches the input between
                // shown and removed from layout.
                voiceInput.setVisibility(voiceInput.getVisibility() == 0 ? 8 : 0);
                return;
            }
            case 1: {
                this.target.service.publishStatus();
                this.target.rebuild();
                return;
            }
            case 0: {
                // Kinds 0 and 5 call applyVoice with true, and kind 4 calls it with false.
                this.target.applyVoice(true);
                return;
            }
        }
    }

    public ViewActionRunnable(VoicePreviewPanel voicePreviewPanel, int kind) {
        this.kind = kind;
        this.target = voicePreviewPanel;
    }
}
