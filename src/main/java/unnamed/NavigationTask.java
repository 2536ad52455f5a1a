package unnamed;

import com.dorneto.livetranslator.MainActivity;

/**
 * Runs one MainActivity action chosen by kind. Kinds 2 and 10 both open HOSTED. Kind 6 and any
 * unknown kind both clear the message container.
 */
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
                final String[] table = MainActivity.STRING_TABLE;
                mainActivity.handleBack();
                return;
            case 1:
                final MainActivity mainActivity2 = this.activity;
                final String[] table2 = MainActivity.STRING_TABLE;
                mainActivity2.showExternalAudioSetup();
                return;
            case 2:
                final MainActivity mainActivity3 = this.activity;
                final String[] table3 = MainActivity.STRING_TABLE;
                mainActivity3.navigateTo(ScreenRoute.HOSTED);
                return;
            case 3:
                final MainActivity mainActivity4 = this.activity;
                final String[] table4 = MainActivity.STRING_TABLE;
                mainActivity4.navigateTo(ScreenRoute.ACCOUNT);
                return;
            case 4:
                final MainActivity mainActivity5 = this.activity;
                final String[] table5 = MainActivity.STRING_TABLE;
                mainActivity5.navigateTo(ScreenRoute.BROADCAST_SETTINGS);
                return;
            case 5:
                final MainActivity mainActivity6 = this.activity;
                final String[] table6 = MainActivity.STRING_TABLE;
                mainActivity6.navigateTo(ScreenRoute.RECHARGE);
                return;
            case 6:
                this.activity.messageContainer.removeAllViews();
                return;
            case 7:
                final MainActivity mainActivity7 = this.activity;
                // The retry count is reset before starting, so startTranslation is entered with
                // zero retries recorded.
                mainActivity7.retryCount = 0;
                mainActivity7.startTranslation();
                return;
            case 8:
                final MainActivity mainActivity8 = this.activity;
                final String[] table7 = MainActivity.STRING_TABLE;
                // Navigation always happens. A new ticket opens only if the controller exists, an
                // account is bound and its session is valid.
                mainActivity8.navigateTo(ScreenRoute.MEMBER_TOOLS);
                final SupportPanel memberToolsController = mainActivity8.memberToolsController;
                if (memberToolsController != null) {
                    final String boundAccountId = memberToolsController.boundAccountId;
                    // boundAccountId must not be null here, or isEmpty() throws.
                    if (!boundAccountId.isEmpty() && memberToolsController.isSessionValid(boundAccountId)) {
                        memberToolsController.showNewTicket();
                        return;
                    }
                    return;
                }
                return;
            case 9:
                final MainActivity mainActivity9 = this.activity;
                final String[] table8 = MainActivity.STRING_TABLE;
                mainActivity9.tickCooldowns();
                return;
            case 10:
                final MainActivity mainActivity10 = this.activity;
                final String[] table9 = MainActivity.STRING_TABLE;
                mainActivity10.navigateTo(ScreenRoute.HOSTED);
                return;
            case 11:
                MainActivity.openAppSettings(this.activity);
                return;
            default:
                this.activity.messageContainer.removeAllViews();
                return;
        }
    }
}
