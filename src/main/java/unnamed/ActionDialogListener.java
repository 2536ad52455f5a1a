/*
 * Handles a dialog button press for a MainActivity by running one of several actions chosen by the
 * int given at construction. Code 0 submits an account cancellation request through the activity's
 * SessionService on its IO executor, and code 2 logs the local account out and resets the
 * service's session state. The other codes navigate, switch the output mode, request a permission
 * or open this app's system settings page. Only the stored code decides the action; the dialog and
 * the pressed button are ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 through 5 have their own case, and any other value opens
     * the account screen.
     */
    public final int action;

    public final MainActivity activity;

    public ActionDialogListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                SessionService service = activity.sessionService;
                if (service != null) {
                    SessionState sessionState = activity.sessionState;
                    if (sessionState != null) {
                        // Runs only when logged in and no account, auth, switching or stopping
                        // work is in progress; otherwise the press does nothing and shows no
                        // message.
                        if (sessionState.loggedIn && !sessionState.accountBusy && !activity.authBusy && !sessionState.switching && !sessionState.stopping) {
                            // Password and code are read before the password field is cleared
                            // below, so clearing it does not lose the value that is sent.
                            String password = activity.cancelPasswordInput.getText().toString();
                            String code = AppUtil.getTrimmedText(activity.cancelCodeInput);
                            AdapterView channelSpinner = activity.cancelChannelSpinner;
                            // Spinner position 0 selects SMS; any other position, or a missing
                            // spinner, selects EMAIL.
                            String channel = channelSpinner != null && channelSpinner.getSelectedItemPosition() == 0 ? "SMS" : "EMAIL";
                            // authBusy is set and the UI refreshed before the request starts, so
                            // the guard above rejects a second press while this one runs.
                            activity.authBusy = true;
                            activity.refreshUi();
                            activity.cancelPasswordInput.setText("");
                            activity.hideKeyboard();
                            String draftModel = activity.draftModel;
                            ResponseHandler handler = new ResponseHandler(activity, 3);
                            // The service checks again; if it refuses, the handler gets a failure
                            // with a message asking the user to log in and stop interpretation and
                            // live streaming.
                            if (service.canChangeAccount() && service.account != null && service.store != null) {
                                SessionState status = service.status;
                                status.accountBusy = true;
                                status.message = "正在提交注销请求…";
                                service.publishStatus();
                                // The current auth epoch goes into the task; logout (code 2)
                                // increments it, so a task started before logout carries an older
                                // value.
                                long epoch = service.authEpoch;
                                MembershipApiClient authContext = service.membershipClient();
                                service.ioExecutor.execute(new AccountTask(service, authContext, password, draftModel, code, channel, epoch, handler, 3));
                            } else {
                                service.notifyResult(handler, false, "请先登录并停止同传和直播", null);
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                String[] strArr3 = MainActivity.REGION_IDS;
                activity.requestPermissionFor(3);
                return;
            case 2:
                SessionService service2 = activity.sessionService;
                if (service2 != null) {
                    SessionState sessionState2 = activity.sessionState;
                    // Logout needs no logged-in check, only that no account, switching or stopping
                    // work is running.
                    if (sessionState2 != null && !sessionState2.accountBusy && !sessionState2.switching && !sessionState2.stopping) {
                        activity.clearFormFields(false);
                        activity.clearSecondaryFields(false);
                        activity.authBusy = true;
                        activity.refreshUi();
                        if (service2.canChangeAccount() && service2.account != null && service2.store != null) {
                            MembershipApiClient authContext = service2.membershipClient();
                            try {
                                // If the stored credentials cannot be cleared, a failure message
                                // is published and the account, epoch and status fields stay
                                // unchanged.
                                service2.store.clearSession();
                            } catch (Exception ignored) {
                                SessionState sessionState3 = service2.status;
                                sessionState3.message = "退出失败：本机凭据未能清除";
                                service2.publishStatus();
                                return;
                            }
                            // The epoch is bumped before the account is dropped, so epochs
                            // captured by earlier tasks no longer match the current one.
                            service2.authEpoch += 1L;
                            service2.account = null;
                            service2.updateAccountState();
                            service2.clearState();
                            SessionState status = service2.status;
                            status.accountId = "";
                            status.accountName = "";
                            status.message = "已退出本机账号";
                            status.phaseText = "同传未开始";
                            service2.publishStatus();
                            // The client taken before the account was cleared goes to a background
                            // task, which runs after the local state is already reset.
                            service2.ioExecutor.execute(new DispatchTask(19, service2, authContext));
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                String[] strArr = MainActivity.REGION_IDS;
                activity.switchOutputMode("ORIGINAL");
                return;
            case 4:
                String[] strArr5 = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.LIVE_ENTRY);
                return;
            case 5:
                String[] strArr4 = MainActivity.REGION_IDS;
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                return;
            default:
                String[] strArr2 = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.ACCOUNT);
                return;
        }
    }
}
