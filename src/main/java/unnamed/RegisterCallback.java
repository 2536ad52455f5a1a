/*
 * Handles a service result for MainActivity. It always clears authBusy, refreshes the UI and shows
 * the message, and then it may call SessionService.register with the stored credentials.
 */
package unnamed;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class RegisterCallback implements ServiceResultCallback {
    public final int requestId;
    public final String accountId;
    public final MainActivity activity;
    public final String password;
    public final String verificationCode;

    public RegisterCallback(MainActivity activity, int requestId, String accountId, String password, String verificationCode) {
        this.activity = activity;
        this.requestId = requestId;
        this.accountId = accountId;
        this.password = password;
        this.verificationCode = verificationCode;
    }

    @Override
    public final void onResult(String message, JSONObject result, boolean success) {
        MainActivity activity = this.activity;
        activity.authBusy = false;
        activity.refreshUi();
        activity.showMessage(message);
        SessionService sessionService = activity.sessionService;
        // Registration runs only if the call succeeded, a SessionService exists, the activity is
        // started, the register page is still showing and requestId equals requestSeq. A reply to
        // an older request therefore changes nothing.
        if (!(!success || sessionService == null || !activity.started ||
                activity.currentPage != ScreenRoute.REGISTER || this.requestId != activity.requestSeq)) {
            sessionService.register(this.accountId, this.password, this.verificationCode);
        }
    }
}
