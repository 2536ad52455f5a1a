/*
 * Maps a kind number to one MainActivity action, so a single Runnable class can serve many buttons
 * and posts. Kinds 2 and 10 both open the HOSTED screen, and kind 6 and any unlisted kind clear
 * messageContainer.
 */
package unnamed;

import com.dorneto.livetranslator.MainActivity;

public final class NavigationTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public NavigationTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity mainActivity = this.activity;
                mainActivity.handleBack();
                return;
            case 1:
                final MainActivity mainActivity2 = this.activity;
                mainActivity2.showExternalAudioSetup();
                return;
            case 2:
                final MainActivity mainActivity3 = this.activity;
                mainActivity3.navigateTo(ScreenRoute.HOSTED);
                return;
            case 3:
                final MainActivity mainActivity4 = this.activity;
                mainActivity4.navigateTo(ScreenRoute.ACCOUNT);
                return;
            case 4:
                final MainActivity mainActivity5 = this.activity;
                mainActivity5.navigateTo(ScreenRoute.BROADCAST_SETTINGS);
                return;
            case 5:
                final MainActivity mainActivity6 = this.activity;
                mainActivity6.navigateTo(ScreenRoute.RECHARGE);
                return;
            case 6:
                this.activity.messageContainer.removeAllViews();
                return;
            case 7:
                final MainActivity mainActivity7 = this.activity;
                // Resets the retry counter before a new start, so a fresh translation begins with
                // no earlier failed attempts counted.
                mainActivity7.retryCount = 0;
                mainActivity7.startTranslation();
                return;
            case 8:
                final MainActivity mainActivity8 = this.activity;
                mainActivity8.navigateTo(ScreenRoute.MEMBER_TOOLS);
                // After switching to the member tools screen, a new ticket form opens only if the
                // controller exists, its bound account id is non-empty and that session is still
                // valid; otherwise the screen just shows.
                final SupportPanel memberToolsController = mainActivity8.memberToolsController;
                if (memberToolsController != null) {
                    final String boundAccountId = memberToolsController.boundAccountId;
                    // boundAccountId must not be null here, because isEmpty() is called on it
                    // directly.
                    if (!boundAccountId.isEmpty() && memberToolsController.isSessionValid(boundAccountId)) {
                        memberToolsController.showNewTicket();
                        return;
                    }
                    return;
                }
                return;
            case 9:
                final MainActivity mainActivity9 = this.activity;
                mainActivity9.tickCooldowns();
                return;
            case 10:
                final MainActivity mainActivity10 = this.activity;
                mainActivity10.navigateTo(ScreenRoute.HOSTED);
                return;
            case 11:
                // A static helper taking the activity, unlike the instance calls in the other
                // cases.
                MainActivity.openAppSettings(this.activity);
                return;
            default:
                this.activity.messageContainer.removeAllViews();
                return;
        }
    }
}
