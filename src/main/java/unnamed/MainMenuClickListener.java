/*
 * Handles clicks on three MainActivity menu choices, picked by kind. Kind 0 and the default kind
 * both call updateSessionSetting with a value ("trial" or "stream") and "mode". Only when that
 * returns true do they call setExternalAudio(0, 0, false) and complete onboarding. Kind 1 only
 * opens external audio setup.
 */
package unnamed;

import android.view.View;

import com.dorneto.livetranslator.MainActivity;

public final class MainMenuClickListener implements android.view.View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String[] REGION_IDS = MainActivity.REGION_IDS;
                if (this.activity.updateSessionSetting("trial", "mode")) {
                    this.activity.sessionService.setExternalAudio(0, 0, false);
                    this.activity.completeOnboarding();
                }
                break;
            case 1:
                String[] REGION_IDS2 = MainActivity.REGION_IDS;
                this.activity.showExternalAudioSetup();
                break;
            default:
                String[] REGION_IDS3 = MainActivity.REGION_IDS;
                if (this.activity.updateSessionSetting("stream", "mode")) {
                    this.activity.sessionService.setExternalAudio(0, 0, false);
                    // When a developer config exists, the stream path also sets track mode "VOICE"
                    // before onboarding is completed.
                    if (this.activity.sessionService.hasDeveloperConfig()) {
                        this.activity.sessionService.setTrackMode("VOICE");
                    }
                    this.activity.completeOnboarding();
                    // Navigation to LIVE_ENTRY comes only after onboarding is completed, and only
                    // on the stream path.
                    this.activity.navigateTo(ScreenRoute.LIVE_ENTRY);
                }
        }
    }

}
