/*
 * Handles clicks on the main screen. One listener object is built per button, and its action code
 * picks a branch of onClick. Most branches only call activity.navigateTo with a ScreenRoute. The
 * others check input and call the activity's SessionService to cancel the account, bind an email,
 * log in, start or stop translation, or start or stop the live push. Branches read and write
 * shared activity state such as sessionState, pendingMode, authBusy and the code cooldown ends.
 * Guarded branches check in order: the service exists, nothing is busy, the user is logged in,
 * then the inputs are valid.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 28 each have a case, and any other value falls to
     * the default branch, which opens the bind screen.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String email;
        switch (action) {
            case 0:
                // Cases 0 and 1 are also the buttons that case 13 puts in the help sheet. Any open
                // activity dialog is dismissed first so it does not stay over the new screen. The
                // null check covers the case where no dialog was ever shown.
                if (activity.dialog != null) {
                    activity.dialog.dismiss();
                }

                activity.navigateTo(ScreenRoute.WELCOME);
                return;

            case 1:
                if (activity.dialog != null) {
                    activity.dialog.dismiss();
                }

                activity.navigateTo(ScreenRoute.MEMBER_TOOLS);
                return;

            case 2:
                // Prefer the Do Not Disturb screen, fall back to sound settings
                try {
                    activity.startActivity(new Intent("android.settings.ZEN_MODE_SETTINGS"));
                } catch (Exception e) {
                    // startActivity throws when no activity handles the intent action, and any
                    // exception is caught here. This nested try lets the sound settings screen be
                    // tried next, and the message is shown only when both intents fail.
                    try {
                        activity.startActivity(new Intent("android.settings.SOUND_SETTINGS"));
                    } catch (Exception fallbackError) {
                        activity.showMessage("请在系统设置中打开勿扰，并允许媒体声音。");
                    }
                }
                return;

            case 3:
                activity.navigateTo(ScreenRoute.LIVE);
                return;

            case 4:
                activity.navigateTo(ScreenRoute.SETTINGS);
                return;

            case 5:
                // With no bound service there is nothing to send to. A busy account is ignored
                // without a message, while a logged-out user is told to log in and sent to the
                // account screen.
                if (activity.sessionService == null) {
                    return;
                }

                if (activity.sessionState != null && activity.sessionState.accountBusy) {
                    return;
                }

                if (activity.sessionState == null
                    || !activity.sessionState.loggedIn) {
                    activity.showMessage("请先登录账号");
                    activity.navigateTo(ScreenRoute.ACCOUNT);
                    return;
                }

                // Spinner position 0 means SMS. Any other position, or a missing spinner, selects
                // EMAIL.
                String channel = activity.cancelChannelSpinner != null
                    && activity.cancelChannelSpinner.getSelectedItemPosition() == 0
                        ? "SMS"
                        : "EMAIL";

                boolean isSms = "SMS".equals(channel);

                String contact = "";
                if (isSms) {
                    // The phone number is cut out of the display text. The label "手机号：" is four
                    // characters long, so the value starts at index 4 and runs to the first
                    // newline (char 10). For example, "手机号：123\n…" yields "123".
                    if (activity.accountDisplayName.startsWith("手机号：")) {
                        String profile = activity.accountDisplayName;
                        contact = profile.substring(
                            4,
                            profile.indexOf(10)
                        );
                    }
                } else {
                    int line = activity.accountDisplayName.indexOf("邮箱：");
                    if (line >= 0) {
                        String profile = activity.accountDisplayName;
                        contact = profile.substring(
                            line + 3,
                            profile.indexOf(10, line)
                        );
                    }
                }

                // Sending stops if no contact was found for the chosen channel, or if the profile
                // shows the "未绑定" placeholder instead of a value.
                if (contact.isEmpty() || "未绑定".equals(contact)) {
                    activity.showMessage("本机资料未显示该渠道，请先在账号页刷新资料或绑定邮箱");
                    return;
                }

                // The 60-second resend cooldown starts when the request is submitted, not when it
                // succeeds. tickCooldowns is called right away so the button state reflects the
                // cooldown before the response arrives.
                activity.cancelCodeCooldownEnd =
                    SystemClock.elapsedRealtime() + 60000L;
                activity.tickCooldowns();
                // The cancellation code is requested from the membership base URL. The reply goes
                // to ResponseHandler action 0.
                activity.sessionService.submitAccountAction(
                    activity.sessionService.membershipBase(),
                    contact,
                    channel,
                    "CANCEL_ACCOUNT",
                    new ResponseHandler(activity, 0)
                );
                return;

            case 6:
                if (activity.sessionService == null) {
                    return;
                }

                if (activity.sessionState != null && activity.sessionState.accountBusy) {
                    return;
                }

                // The password is read untrimmed, so spaces count toward the inclusive 8–64 length
                // range. The code, in contrast, is trimmed before it is checked.
                String currentPassword = activity.cancelPasswordInput
                    .getText()
                    .toString();
                String code = AppUtil.getTrimmedText(activity.cancelCodeInput);
                if (currentPassword.length() < 8 || currentPassword.length() > 64) {
                    MainActivity.showFieldError(
                        activity.cancelPasswordInput,
                        "请输入当前密码（8–64 位）"
                    );
                    return;
                }

                // The code must be exactly six ASCII digits with nothing around it, since matches
                // tests the whole string.
                if (!code.matches("[0-9]{6}")) {
                    MainActivity.showFieldError(
                        activity.cancelCodeInput,
                        "请输入 6 位验证码"
                    );
                    return;
                }

                if (activity.cancelConfirmCheckBox == null
                    || !activity.cancelConfirmCheckBox.isChecked()) {
                    activity.showMessage("请先勾选确认注销说明");
                    return;
                }

                // Nothing is cancelled at this step. The request is made only when "确认注销" is
                // pressed, through ActionDialogListener action 0. The cancel button has a null
                // listener and just closes the dialog.
                new AlertDialog.Builder(activity)
                    .setTitle("确认注销账号？")
                    .setMessage(
                        "注销后登录身份将被清除，本机账号资料将删除，"
                            + "会员权益与余额可能无法恢复。"
                            + "该操作不可撤销。"
                    )
                    .setPositiveButton(
                        "确认注销",
                        new ActionDialogListener(activity, 0)
                    )
                    .setNegativeButton("取消", null)
                    .show();
                return;

            case 7:
                activity.navigateTo(ScreenRoute.ACCOUNT);
                return;

            case 8:
                // checkLoginOrPrompt returns false for a user who is not logged in, and recharge
                // opens only when it returns true. Case 16 repeats this same check.
                if (activity.checkLoginOrPrompt()) {
                    activity.navigateTo(ScreenRoute.RECHARGE);
                }

                return;

            case 9:
                activity.navigateTo(ScreenRoute.BROADCAST_SETTINGS);
                return;

            case 10:
                activity.startLiveFlow();
                return;

            case 11:
                activity.navigateTo(ScreenRoute.PRODUCT);
                return;

            case 12:
                activity.navigateTo(ScreenRoute.CHAT);
                return;

            case 13:
                // The help sheet holds a guide text and two buttons. Those buttons reuse this
                // class with actions 0 and 1, which dismiss the dialog and then navigate.
                LinearLayout helpSheet = activity.newVerticalLayout();
                TextView helpGuide = LiveTranslatorUtils.createTextView(
                    activity,
                    "先登录，选择观众语言，再点开始翻译。\n使用两台手机时，请先接好音频线，并在接收手机确认能听到译声。",
                    18,
                    -14409185
                );
                activity.addWithTopMargin(helpSheet, helpGuide, 0);
                View openGuide = LiveTranslatorUtils.createButton(
                    activity,
                    "重看引导",
                    false,
                    new MainActivityClickListener(activity, 0)
                );
                activity.addWithTopMargin(helpSheet, openGuide, 16);
                View contactSupport = LiveTranslatorUtils.createButton(
                    activity,
                    "联系客服与反馈",
                    false,
                    new MainActivityClickListener(activity, 1)
                );
                activity.addWithTopMargin(helpSheet, contactSupport, 8);
                activity.showBottomSheet(helpSheet, "帮助与客服");
                return;

            case 14:
                activity.navigateTo(ScreenRoute.ACCOUNT);
                return;

            case 15:
                activity.navigateTo(ScreenRoute.ADVANCED);
                return;

            case 16:
                if (activity.checkLoginOrPrompt()) {
                    activity.navigateTo(ScreenRoute.RECHARGE);
                }

                return;

            case 17:
                activity.showStartOptions();
                return;

            case 18:
                if (!activity.checkLoginOrPrompt()) {
                    return;
                }

                // The audience language cannot be changed while the account is busy, while
                // translating, or while the state is PREPARING.
                if (activity.sessionState.accountBusy
                    || activity.sessionState.translating
                    || "PREPARING".equals(activity.sessionState.state)) {
                    return;
                }

                // Without a custom connection, a language picker sheet is shown. UiTask mode 6
                // fills the list using the search text and the account key. The TextChangeListener
                // runs it again on each edit, and the direct run() fills the list before the sheet
                // opens.
                if (!activity.hasCustomConnection()) {
                    String customToken = activity.sessionService.accountKey();
                    LinearLayout customLayout = activity.newVerticalLayout();
                    TextView customSearchInput = activity.addInputField(
                        40,
                        customLayout,
                        "搜索语言",
                        "中文名称",
                        false
                    );
                    LinearLayout customListLayout =
                        activity.newVerticalLayout();
                    activity.addWithTopMargin(customLayout, customListLayout, 8);
                    UiTask customRender = new UiTask(
                        activity,
                        customListLayout,
                        customSearchInput,
                        customToken,
                        6
                    );
                    customSearchInput.addTextChangedListener(
                        new TextChangeListener(1, customRender)
                    );
                    customRender.run();
                    activity.showBottomSheet(customLayout, "观众语言");
                    return;
                }

                // With a custom connection, the selected connection is opened for editing. The
                // draft language and output mode are reset to null before the edit screen opens.
                activity.editingConnectionId =
                    activity.sessionService.selectedConnectionId();
                activity.draftTargetLanguage = null;
                activity.draftOutputMode = null;
                activity.navigateTo(ScreenRoute.CONNECTION_EDIT);
                return;

            case 19:
                if (activity.sessionService == null) {
                    return;
                }

                // This one button both stops and starts. While translating, a press sets
                // pendingMode to 1 and asks the service to stop; it does not fall through to the
                // start path.
                if (activity.sessionState != null && activity.sessionState.translating) {
                    activity.pendingMode = 1;
                    activity.sessionService.stopByUser();
                    return;
                }

                if (!activity.checkLoginOrPrompt()) {
                    return;
                }

                // A start is attempted only when pendingMode is 1, the value the stop path above
                // and case 20 set.
                if (activity.sessionState.accountBusy || activity.pendingMode != 1) {
                    return;
                }

                // Without a custom connection, retryCount is reset to 0 and translation starts
                // directly, with no permission request from this branch.
                if (!activity.hasCustomConnection()) {
                    activity.retryCount = 0;
                    activity.startTranslation();
                    return;
                }

                // A non-empty mode in the easy start settings means an audio route is needed, and
                // a failed prepareAudioRoute aborts the start. Otherwise the start goes through
                // requestPermissionFor with request 2.
                if (!activity.sessionService
                    .easyStartSettings()
                    .optString("mode")
                    .isEmpty()) {
                    if (!activity.prepareAudioRoute()) {
                        return;
                    }
                }

                activity.requestPermissionFor(2);
                return;

            case 20:
                if (activity.sessionService == null) {
                    return;
                }

                // With external audio the push path does not apply. The user is pointed to the
                // start-translation button instead.
                if (activity.sessionService.externalAudio) {
                    activity.showMessage(
                        "外接送声请点击开始同传，不需要直播地址或相机权限。"
                    );
                    return;
                }

                // A press while pushing (the button reads 结束推流) or starting ends the push
                // through stopAll and sets pendingMode back to 1.
                if (activity.sessionState != null
                    && (activity.sessionState.streaming || "PREPARING".equals(activity.sessionState.state))) {
                    activity.pendingMode = 1;
                    activity.sessionService.stopAll();
                    return;
                }

                if (!activity.checkLoginOrPrompt()) {
                    return;
                }

                if (activity.sessionState.accountBusy || activity.pendingMode != 1) {
                    return;
                }

                // The saved stream URL must pass checkStreamUrl in its true mode. If it does not,
                // a dialog offers "前往设置", which goes through ActionDialogListener action 4.
                String streamAddress = activity.getSessionConfig()
                    .optString("streamUrl");
                if (!MainActivity.checkStreamUrl(streamAddress, true)) {
                    new AlertDialog.Builder(activity)
                        .setTitle("还需要填写连接")
                        .setMessage("请先保存包含直播密钥的完整 RTMP 或 RTMPS 地址。")
                        .setPositiveButton(
                            "前往设置",
                            new ActionDialogListener(activity, 4)
                        )
                        .setNegativeButton("取消", null)
                        .show();
                    return;
                }

                // Pushing starts only once translation is running and the state is exactly
                // LISTENING. PREPARING or any other state gets the "start translation first"
                // message.
                if (!activity.sessionState.translating
                    || !"LISTENING".equals(activity.sessionState.state)) {
                    activity.showMessage("请先开始翻译，准备好后再开始推流。");
                    return;
                }

                // The push itself starts from ActionDialogListener action 1, and only after the
                // user confirms.
                new AlertDialog.Builder(activity)
                    .setTitle("开始真实直播？")
                    .setMessage(
                        "开始后，会向已保存的直播地址发送摄像头画面；同传开启时发送译声。"
                            + "本机不播放译声。"
                    )
                    .setPositiveButton(
                        "确认开始直播",
                        new ActionDialogListener(activity, 1)
                    )
                    .setNegativeButton("取消", null)
                    .show();
                return;

            case 21:
                if (activity.sessionService == null) {
                    return;
                }

                if (activity.sessionState != null && activity.sessionState.accountBusy) {
                    return;
                }

                if (activity.sessionState == null
                    || !activity.sessionState.loggedIn) {
                    activity.showMessage("请先登录账号");
                    activity.navigateTo(ScreenRoute.ACCOUNT);
                    return;
                }

                email = AppUtil.getTrimmedText(activity.bindEmailInput);
                if (!email.matches("[^\\s@]{1,64}@[^\\s@]{1,190}\\.[^\\s@]{2,24}")) {
                    MainActivity.showFieldError(
                        activity.bindEmailInput,
                        "邮箱格式不正确"
                    );
                    return;
                }

                // This cooldown works like the cancellation code cooldown, but is tracked in its
                // own field so the two resend timers run separately. The reply goes to
                // ResponseHandler action 7.
                activity.bindCodeCooldownEnd =
                    SystemClock.elapsedRealtime() + 60000L;
                activity.tickCooldowns();
                activity.sessionService.submitAccountAction(
                    activity.sessionService.membershipBase(),
                    email,
                    "EMAIL",
                    "BIND_EMAIL",
                    new ResponseHandler(activity, 7)
                );
                return;

            case 22:
                if (activity.sessionService == null) {
                    return;
                }

                if (activity.sessionState != null && activity.sessionState.accountBusy) {
                    return;
                }

                // authBusy blocks a second submit until the response clears it. It is set further
                // down, before the request is made.
                if (activity.authBusy) {
                    return;
                }

                email = AppUtil.getTrimmedText(activity.bindEmailInput);
                String emailCode = AppUtil.getTrimmedText(
                    activity.bindEmailCodeInput
                );
                String emailPassword = activity.bindPasswordInput
                    .getText()
                    .toString();
                if (!email.matches("[^\\s@]{1,64}@[^\\s@]{1,190}\\.[^\\s@]{2,24}")) {
                    MainActivity.showFieldError(
                        activity.bindEmailInput,
                        "邮箱格式不正确"
                    );
                    return;
                }

                if (!emailCode.matches("[0-9]{6}")) {
                    MainActivity.showFieldError(
                        activity.bindEmailCodeInput,
                        "请输入 6 位验证码"
                    );
                    return;
                }

                if (emailPassword.isEmpty()) {
                    MainActivity.showFieldError(
                        activity.bindPasswordInput,
                        "请输入当前密码"
                    );
                    return;
                }

                // The password was already copied into emailPassword, so clearing the field here
                // does not affect the request.
                activity.authBusy = true;
                activity.refreshUi();
                activity.bindPasswordInput.setText("");
                activity.hideKeyboard();
                SessionService service = activity.sessionService;
                String voiceName = activity.draftVoiceName;
                ResponseHandler bindHandler = new ResponseHandler(activity, 8);
                // This needs account management to be allowed, a signed-in account and its store.
                // Otherwise a failure goes through the same handler, so the screen gets a result
                // either way.
                if (service.canChangeAccount()
                    && service.account != null
                    && service.store != null) {
                    // The service status is marked busy and published before the background task
                    // starts. This lets the guards on accountBusy block other account actions
                    // meanwhile.
                    service.status.accountBusy = true;
                    service.status.message = "正在绑定邮箱…";
                    service.publishStatus();
                    // A snapshot of authEpoch taken at submit time is handed to the task together
                    // with the handler.
                    long generation = service.authEpoch;
                    // The request runs on the service's ioExecutor rather than in the click
                    // handler. AccountRequestTask action 1 receives the email, code, password and
                    // bind handler.
                    service.ioExecutor.execute(
                        new AccountRequestTask(
                            service,
                            service.membershipClient(),
                            email,
                            voiceName,
                            emailCode,
                            emailPassword,
                            generation,
                            bindHandler,
                            1
                        )
                    );
                } else {
                    service.notifyResult(
                        bindHandler,
                        false,
                        "请先登录并停止同传和直播",
                        null
                    );
                }
                return;

            case 23:
                if (activity.sessionService == null) {
                    return;
                }

                // Login is offered only when no account is logged in and no account action is
                // running.
                if (activity.sessionState != null
                    && (activity.sessionState.accountBusy
                        || activity.sessionState.loggedIn)) {
                    return;
                }

                if (activity.authBusy) {
                    return;
                }

                String serverUrl = activity.getServerUrl();
                String account = AppUtil.getTrimmedText(
                    activity.loginAccountInput
                );
                String password;
                // The server URL is checked with checkStreamUrl in its false mode. A URL that
                // fails gets a generic "service unavailable" message instead of a field error.
                if (!MainActivity.checkStreamUrl(serverUrl, false)) {
                    activity.showMessage("登录服务暂不可用，请稍后重试或联系客服。");
                    return;
                }

                if (account.isEmpty()) {
                    MainActivity.showFieldError(
                        activity.loginAccountInput,
                        "请输入手机号或邮箱。"
                    );
                    return;
                }

                // The field length is checked before the text is read, so an empty password is
                // caught without converting it.
                if (activity.passwordInput.length() == 0) {
                    MainActivity.showFieldError(
                        activity.passwordInput,
                        "请输入密码。"
                    );
                    return;
                }

                activity.authBusy = true;
                activity.refreshUi();
                // The password is captured, then the field is cleared and the keyboard hidden
                // before login is called with the captured value.
                password = activity.passwordInput.getText().toString();
                activity.passwordInput.setText("");
                activity.hideKeyboard();
                activity.sessionService.login(serverUrl, account, password);
                return;

            case 24:
                activity.navigateTo(ScreenRoute.REGISTER);
                return;

            case 25:
                activity.navigateTo(ScreenRoute.RESET);
                return;

            case 26:
                activity.navigateTo(ScreenRoute.LIVE);
                return;

            case 27:
                activity.navigateTo(ScreenRoute.MEMBER_TOOLS);
                return;

            case 28:
                activity.navigateTo(ScreenRoute.RECHARGE);
                return;

            // Any action outside 0–28 lands here and opens the bind screen.
            default:
                activity.navigateTo(ScreenRoute.BIND);
        }
    }
}
