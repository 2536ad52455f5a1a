/*
 * Turns a click into one of many actions, chosen by an integer code fixed when the listener is
 * built. The actions include logout, screen navigation, saving translation connections for two
 * providers, password-reset and registration requests, saving the stream and service addresses,
 * sending a demo comment, and opening bottom sheets and dialogs. Each branch reads input fields
 * and flags on the MainActivity and its SessionService, checks them, and then either shows a field
 * error or message or calls into the service. Saves share one sequence: load the account's
 * connection JSON, change it, check the payload size, store it under the account id, and publish a
 * status message. Account requests mark the shared service status busy on the calling thread
 * before queueing an AccountRequestTask on the service's IO executor.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many instances can share one activity; only the action code differs between them, and it decides
 * which branch of onClick runs.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor and only read in onClick. Codes 0 to 28 have their own branches,
     * so the meaning of each number exists only in the switch.
     */
    public final int action;
    /**
     * The activity whose input fields, busy flags, session state and service every branch reads
     * and writes. Android delivers clicks on the main thread, so these reads and writes happen
     * there.
     */
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Builds the viewer-subtitle bottom sheet: an enable checkbox, three font-size buttons and two
     * position buttons, filled in from the service's output settings. The chosen size and position
     * are kept in one-element arrays so the button listeners can change them and the save listener
     * can read the final values.
     */
    private final void showSubtitleSettings(View view) {
        String[] regions = MainActivity.REGION_IDS;
        MainActivity activity = this.activity;
        // Returns without building anything when the login check reports false.
        if (!activity.checkLoginOrPrompt()) {
            return;
        }
        SessionState state = activity.sessionState;
        // The sheet opens only when no account action, translation or stream is running; in any of
        // those states the click does nothing and shows no message.
        if (!state.accountBusy && !state.translating && !state.streaming) {
            // One-element arrays act as shared mutable holders. The same array objects go to the
            // option listeners and to the save listener, so a tap on a size or position button
            // changes the value the save button later sees.
            String[] selectedPosition = new String[1];
            int[] fontSize = new int[1];
            JSONObject settings = activity.sessionService.outputSettings();
            // The account key is read now, when the sheet opens, and passed to the save listener.
            // It therefore holds the value from opening time, not from the moment of saving.
            String accountKey = activity.sessionService.accountKey();
            LinearLayout layout = activity.newVerticalLayout();
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText("在观众画面显示译文字幕");
            checkBox.setTextSize(18.0f);
            checkBox.setMinHeight(activity.dp(48));
            // When a field is missing, the settings default to enabled, font size 36 and position
            // bottom.
            checkBox.setChecked(settings.optBoolean("enabled", true));
            activity.addWithTopMargin(layout, checkBox, 0);
            fontSize[0] = settings.optInt("fontSize", 36);
            selectedPosition[0] = settings.optString("position", "bottom");
            LinearLayout fontSizeLayout = activity.newVerticalLayout();
            LinearLayout positionLayout = activity.newVerticalLayout();
            activity.addWithTopMargin(layout, fontSizeLayout, 12);
            activity.addWithTopMargin(layout, positionLayout, 12);
            // The sizes come in a fixed order, and each label is chosen by value: 24 small, 36
            // standard, 48 large. A stored size outside these three, such as 30, still opens the
            // sheet, but then no size button is highlighted.
            int[] fontSizes = {24, 36, 48};
            int i = 0;
            while (i < 3) {
                int size = fontSizes[i];
                // Each button gets its own ChoiceClickListener holding its size, the shared holder
                // and the layout, which lets a tap update the holder and restyle its siblings.
                View button = LiveTranslatorUtils.createButton(activity,
                        (size == 24 ? "小字" : size == 36 ? "标准" : "大字") + " " + size,
                        false, new ChoiceClickListener(activity, fontSize, size, fontSizeLayout));
                activity.addWithTopMargin(fontSizeLayout, button, 4);
                i++;
            }
            // Highlighting runs only after all buttons exist. Child i lines up with fontSizes[i]
            // because this freshly created layout holds just the three buttons, added in array
            // order.
            for (i = 0; i < fontSizeLayout.getChildCount(); i++) {
                LiveTranslatorUtils.styleButton((Button)
                        fontSizeLayout.getChildAt(i), fontSizes[i] == fontSize[0]);
            }
            // The options are added in the order bottom, then top; the highlight loop below
            // indexes a separate array in the same order, and the two must stay in step.
            for (String option : new String[]{"bottom", "top"}) {
                View positionButton = LiveTranslatorUtils.createButton(activity,
                        "top".equals(option) ? "画面顶部" : "画面底部",
                        false, new LanguageClickListener(activity,
                                selectedPosition, option, positionLayout));
                activity.addWithTopMargin(positionLayout, positionButton, 4);
            }
            // Example: a stored position of top highlights child 1 only. An unknown stored value
            // highlights neither button, though the holder keeps that value until a button is
            // tapped.
            for (i = 0; i < positionLayout.getChildCount(); i++) {
                LiveTranslatorUtils.styleButton((Button)
                        positionLayout.getChildAt(i),
                        new String[]{"bottom", "top"}[i]
                                .equals(selectedPosition[0]));
            }
            // The save button receives the checkbox itself, not its current state, together with
            // both holders, so changes made before pressing save reach it. The trailing 1 is the
            // mode code that ClickActionListener is built with.
            activity.addWithTopMargin(layout, LiveTranslatorUtils.createButton(
                            activity, "保存", true,
                            new ClickActionListener(activity, accountKey, checkBox, fontSize,
                                    selectedPosition, 1)),
                    16);
            // The sheet's title is the viewer-subtitle heading; everything above only builds the
            // layout, and nothing is shown until this call.
            activity.showBottomSheet(layout, "观众字幕");
        }
    }

    /**
     * Opens the live entry screen once the login check passes. Unlike the subtitle sheet, it does
     * not check whether a translation or stream is running.
     */
    private final void openLiveEntry(View view) {
        String[] regions = MainActivity.REGION_IDS;
        if (!activity.checkLoginOrPrompt()) {
            return;
        }
        activity.navigateTo(ScreenRoute.LIVE_ENTRY);
    }

    /**
     * Shows a picker of products whose status is exactly approved. names and ids are parallel
     * lists: index 0 is the no-product choice with an empty id, and the k-th approved product sits
     * at index k+1 in both. The dialog's item index therefore maps straight to an id.
     */
    private final void showProductPicker(View view) {
        MainActivity activity = this.activity;
        SessionService service = activity.sessionService;
        // Without a connected service the click does nothing.
        if (service == null) {
            return;
        }
        ArrayList names = new ArrayList();
        ArrayList ids = new ArrayList();
        names.add("不选择商品");
        ids.add("");
        JSONArray products = service.products();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            // Null entries and entries with any other status, including none, are skipped in both
            // lists at once, so the two lists always stay the same length.
            if (product != null && "approved".equals(product.optString("status"))) {
                names.add(product.optString("name"));
                ids.add(product.optString("id"));
            }
        }
        // The account key is read when the dialog opens and passed with the id list to
        // ProductPickListener; cancelling passes a null listener and just closes the dialog.
        String accountKey = activity.sessionService.accountKey();
        new AlertDialog.Builder(activity).setTitle("选择已审批商品")
                .setItems((CharSequence[]) names.toArray(new String[0]),
                        new ProductPickListener(
                        activity, accountKey, ids))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Branches either act at once or check input first. A failed check shows a field error or
     * message and returns before anything is written to the store.
     */
    @Override
    public final void onClick(View view) {
        switch (action) {
            // Logout confirmation. The dialog appears only when logged in and idle: no account
            // action, no auth request in flight (authBusy), no translation and no stream.
            // Confirming hands off to ActionDialogListener with code 2.
            case 0: {
                MainActivity activity = this.activity;
                if (activity.sessionService == null) {
                    return;
                }
                SessionState state = activity.sessionState;
                if (state != null &&
                        state.loggedIn &&
                        !state.accountBusy &&
                        !activity.authBusy &&
                        !state.translating &&
                        !state.streaming) {
                    new AlertDialog.Builder(activity).setTitle("退出当前账号？")
                            .setMessage(
                            "将退出本机账号并清除页面草稿。再次使用时需要重新登录。")
                            .setPositiveButton(
                            "退出账号", new ActionDialogListener(activity, 2))
                            .setNegativeButton("取消", null).show();
                }
                break;
            }
            // Navigates to the CANCEL route with no login or state check.
            case 1: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.CANCEL);
                break;
            }
            // Saves the connection edit form. Provider spinner position 0 means qwen and any other
            // position means volcengine. Both branches fill blank secrets from the stored copy
            // when an existing connection is being edited, build a new connection object, save it,
            // and report the result through the service status.
            case 2: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                if (!activity.checkLoginOrPrompt()) {
                    return;
                }
                SessionState state = activity.sessionState;
                // Editing is refused during an account action or a translation. A running stream
                // on its own does not block it, as the message itself says.
                if (state.accountBusy || state.translating) {
                    activity.showMessage("请先停止同传，再编辑翻译连接；直播画面可以继续。");
                    return;
                }
                String connectionName = AppUtil.getTrimmedText(activity.connectionNameInput);
                // The trimmed name must be 1 to 60 UTF-16 units long. An empty name fails, and so
                // does one of 61 units.
                if (connectionName.isEmpty() || connectionName.length() > 60) {
                    activity.showFieldError(
                            activity.connectionNameInput, "连接名称需为 1–60 字");
                    return;
                }
                boolean isQwen = activity.providerSpinner.getSelectedItemPosition() == 0;
                String provider = isQwen ? "qwen" : "volcengine";
                int languageIndex = activity.targetLanguageSpinner.getSelectedItemPosition();
                String[][] primaryLanguages = ProviderCatalog.languageTable(provider, true);
                int primaryCount = primaryLanguages.length;
                // The target-language spinner lists the primary table first and the secondary
                // table after it. Example: with 5 primary rows, index 3 reads
                // primaryLanguages[3][0], and index 7 reads the secondary table at row 7 − 5 = 2.
                // Column 0 is the value used as the language code from here on.
                String targetLanguage = languageIndex < primaryCount
                        ? primaryLanguages[languageIndex][0]
                        : ProviderCatalog.languageTable(provider, false)[languageIndex - primaryCount][0];
                // Output-mode position 1 means subtitles. Every other position means voice,
                // including −1, which Android returns when nothing is selected.
                String mode = activity.outputModeSpinner.getSelectedItemPosition() == 1
                        ? "subtitles"
                        : "voice";
                if (isQwen) {
                    String workspace = AppUtil.getTrimmedText(activity.workspaceInput);
                    if (workspace.isEmpty()) {
                        activity.showFieldError(activity.workspaceInput, "请输入千问业务空间 ID。");
                        return;
                    }
                    // The URL is built only to check the region and workspace, and the result is
                    // thrown away. An IllegalArgumentException becomes a field error on the
                    // workspace input before any secret is touched.
                    try {
                        String region = MainActivity.REGION_IDS[
                                activity.regionSpinner.getSelectedItemPosition()];
                        FrameBuffers.buildRealtimeUrl(region, workspace);
                    } catch (IllegalArgumentException e) {
                        activity.showFieldError(activity.workspaceInput,
                                "请检查业务空间 ID，只使用字母、数字和连字符。");
                        return;
                    }
                    String apiKey = AppUtil.getTrimmedText(activity.apiKeyInput);
                    // A new connection (editingConnectionId null) needs a key. When editing, a
                    // blank key means keep the stored one; it is filled in further down.
                    if (activity.editingConnectionId == null && apiKey.isEmpty()) {
                        activity.showFieldError(activity.apiKeyInput, "请输入 API Key。");
                        return;
                    }
                    // The key field is cleared before the save is tried, so a typed key does not
                    // stay on screen whether the save succeeds or fails.
                    activity.apiKeyInput.setText("");
                    SessionService service = activity.sessionService;
                    String connectionId = activity.editingConnectionId;
                    String region = MainActivity.REGION_IDS[
                            activity.regionSpinner.getSelectedItemPosition()];
                    // These early returns give no feedback. Nothing is shown when the service
                    // cannot change the connection now, has no account, or has no store.
                    if (!service.canChangeConnection() || service.account == null) {
                        return;
                    }
                    if (service.store == null) {
                        return;
                    }
                    // Every check inside throws on failure. The shared catch turns any error, JSON
                    // errors included, into the save-failed status message with the error text
                    // added.
                    try {
                        JSONObject connection = service.loadConnectionConfig();
                        FrameBuffers.buildRealtimeUrl(region, workspace.trim());
                        // Language and mode are checked against the qwen tables. Voice mode also
                        // needs speech output to be supported for the chosen language.
                        if (!ProviderCatalog.supportsTargetLanguage("qwen", targetLanguage)) {
                            throw new IllegalArgumentException();
                        }
                        if (!"voice".equals(mode) && !"subtitles".equals(mode)) {
                            throw new IllegalArgumentException();
                        }
                        if ("voice".equals(mode) &&
                                !ProviderCatalog.supportsSpeechOutput("qwen", targetLanguage)) {
                            throw new IllegalArgumentException();
                        } else {
                            if (apiKey == null) {
                                apiKey = "";
                            }
                            // When editing with a blank key, the key is copied from the stored
                            // connection's config object. If that connection or config is missing,
                            // the key stays blank and the check below throws.
                            if (apiKey.isEmpty() && connectionId != null) {
                                JSONObject existing = ResultHelper.findConnection(connectionId, connection);
                                if (existing != null &&
                                        existing.optJSONObject("config") != null) {
                                    apiKey = existing.optJSONObject("config")
                                            .optString("apiKey", "");
                                }
                            }
                        }
                        // The key must be 1 to 4096 characters, each printable ASCII from 0x21 to
                        // 0x7E. That excludes spaces and anything outside ASCII.
                        if (apiKey.isEmpty() || !apiKey.matches("[\\x21-\\x7E]{1,4096}")) {
                            throw new IllegalArgumentException();
                        } else {
                            JSONObject saved = ResultHelper.buildQwenConnection(
                                    connectionName, region, workspace.trim(),
                                    apiKey, targetLanguage, mode);
                            // Only when editing does applyConnectionMetadata receive the stored
                            // entry along with the new object; a new connection skips this step.
                            if (connectionId != null) {
                                ResultHelper.applyConnectionMetadata(
                                        saved, ResultHelper.findConnection(connectionId, connection));
                            }
                            connection = ResultHelper.saveConnection(connection, saved);
                            // The size check runs on the whole updated config before anything is
                            // written. A non-null result becomes the status message, and nothing
                            // is stored.
                            String payloadError = ResultHelper.checkPayloadSize(connection);
                            if (payloadError != null) {
                                service.status.message = payloadError;
                                service.publishStatus();
                            } else {
                                // The config is stored under the account's account_id. org.json's
                                // getString throws if that field is missing, and the catch below
                                // turns that into a status message.
                                service.store.saveAccount(
                                        service.account.getString("account_id"),
                                        connection);
                                service.status.message = "连接已保存并设为使用中";
                                service.publishStatus();
                            }
                        }
                    } catch (Exception e) {
                        service.status.message = "保存失败：" + SessionService.errorMessage(e);
                        service.publishStatus();
                    }
                } else {
                    // The value from volcResourceIdInput is passed to buildVolcengineConnection as
                    // is. Unlike the secret fields, it is never cleared and never merged with a
                    // stored value.
                    String apiKeyId = AppUtil.getTrimmedText(activity.volcResourceIdInput);
                    String apiKey = AppUtil.getTrimmedText(activity.volcApiKeyInput);
                    String appId = AppUtil.getTrimmedText(activity.volcAppIdInput);
                    String appKey = AppUtil.getTrimmedText(activity.volcAppKeyInput);
                    String accessKey = AppUtil.getTrimmedText(activity.volcAccessKeyInput);
                    // A new connection needs either an API key, or an access key together with at
                    // least one of appId and appKey. Since && binds tighter than ||, the test
                    // means: no API key and (both app fields empty, or access key empty). Example:
                    // appId set, appKey empty and accessKey set passes.
                    if (activity.editingConnectionId == null &&
                            apiKey.isEmpty() &&
                            (appId.isEmpty() && appKey.isEmpty() || accessKey.isEmpty())) {
                        activity.showFieldError(activity.volcApiKeyInput,
                                "请填写 API Key，或应用凭据组合（appId/appKey 与 accessKey）。");
                        return;
                    }
                    // All three secret inputs are cleared before saving. The App ID and resource
                    // fields keep their text.
                    activity.volcApiKeyInput.setText("");
                    activity.volcAppKeyInput.setText("");
                    activity.volcAccessKeyInput.setText("");
                    SessionService service = activity.sessionService;
                    String connectionId = activity.editingConnectionId;
                    if (!service.canChangeConnection() || service.account == null) {
                        return;
                    }
                    if (service.store == null) {
                        return;
                    }
                    try {
                        JSONObject connection = service.loadConnectionConfig();
                        if (!ProviderCatalog.supportsTargetLanguage("volcengine", targetLanguage)) {
                            throw new IllegalArgumentException();
                        }
                        if (!"voice".equals(mode) && !"subtitles".equals(mode)) {
                            throw new IllegalArgumentException();
                        }
                        if ("voice".equals(mode) &&
                                !ProviderCatalog.supportsSpeechOutput("volcengine", targetLanguage)) {
                            throw new IllegalArgumentException();
                        } else {
                            // stored is the existing entry when editing and null for a new
                            // connection; existing is that entry's config object, or null.
                            JSONObject stored = connectionId == null
                                    ? null
                                    : ResultHelper.findConnection(connectionId, connection);
                            JSONObject existing = stored == null
                                    ? null
                                    : stored.optJSONObject("config");
                            // Each blank credential falls back to its stored value on its own, so
                            // an edit can replace one credential and keep the others. For a new
                            // connection, every blank field stays empty.
                            if (apiKey == null || apiKey.isEmpty()) {
                                apiKey = existing == null
                                        ? ""
                                        : existing.optString("apiKey", "");
                            }
                            if (appId == null || appId.isEmpty()) {
                                appId = existing == null
                                        ? ""
                                        : existing.optString("appId", "");
                            }
                            if (appKey == null || appKey.isEmpty()) {
                                appKey = existing == null
                                        ? ""
                                        : existing.optString("appKey", "");
                            }
                            if (accessKey == null || accessKey.isEmpty()) {
                                accessKey = existing == null
                                        ? ""
                                        : existing.optString("accessKey", "");
                            }
                            JSONObject saved = ResultHelper.buildVolcengineConnection(
                                    connectionName, apiKeyId, apiKey,
                                    appId, appKey, accessKey, targetLanguage, mode);
                            if (connectionId != null) {
                                ResultHelper.applyConnectionMetadata(saved, stored);
                            }
                            // The size check, store write and status messages follow the same
                            // sequence as in the qwen branch.
                            connection = ResultHelper.saveConnection(connection, saved);
                            String payloadError = ResultHelper.checkPayloadSize(connection);
                            if (payloadError != null) {
                                service.status.message = payloadError;
                                service.publishStatus();
                            } else {
                                service.store.saveAccount(
                                        service.account.getString("account_id"),
                                        connection);
                                service.status.message = "连接已保存并设为使用中";
                                service.publishStatus();
                            }
                        }
                    } catch (Exception e) {
                        service.status.message = "保存失败：" + SessionService.errorMessage(e);
                        service.publishStatus();
                    }
                }
                break;
            }
            case 3:
            // Code 3 asks for a reset verification code; code 4 submits the reset with the code
            // and a new password. Both do nothing while the session state reports an account
            // action, and a null state counts as idle.
            case 4: {
                int actionType = action;
                MainActivity activity = this.activity;
                if (activity.sessionService == null) {
                    return;
                }
                SessionState state = activity.sessionState;
                if (state == null || !state.accountBusy) {
                    if (actionType == 3) {
                        String phone = AppUtil.getTrimmedText(activity.resetPhoneInput);
                        if (phone.isEmpty()) {
                            activity.showFieldError(activity.resetPhoneInput,
                                    "请输入手机号或邮箱");
                        } else {
                            // An @ anywhere selects email; otherwise the value must be a mainland
                            // mobile number of 11 digits starting with 1 and then 3 to 9. Example:
                            // 13812345678 passes and 12812345678 fails.
                            String usernameType = phone.contains("@") ? "EMAIL" : "SMS";
                            if ("SMS".equals(usernameType) &&
                                    !phone.matches("1[3-9][0-9]{9}")) {
                                activity.showFieldError(
                                        activity.resetPhoneInput, "手机号格式不正确");
                            } else if ("EMAIL".equals(usernameType) &&
                                    !phone.matches("[^\\s@]{1,64}@[^\\s@]{1,190}\\.[^\\s@]{2,24}")) {
                                activity.showFieldError(
                                        activity.resetPhoneInput, "邮箱格式不正确");
                            } else {
                                String serverUrl = activity.getServerUrl();
                                // With false, checkStreamUrl is the check used here for the
                                // membership service address. On failure the user is sent to the
                                // advanced screen, where case 14 lets the address be changed.
                                if (!MainActivity.checkStreamUrl(serverUrl, false)) {
                                    activity.showMessage(
                                            "登录服务暂不可用，请稍后重试或联系客服。");
                                    activity.navigateTo(ScreenRoute.ADVANCED);
                                } else {
                                    // The 60-second cooldown starts before the request is sent. It
                                    // is measured on elapsedRealtime, a monotonic clock, so
                                    // changing the device time cannot shorten it. The result goes
                                    // to ResponseHandler with code 1.
                                    activity.resetCodeCooldownEnd =
                                            SystemClock.elapsedRealtime() + 60000L;
                                    activity.tickCooldowns();
                                    activity.sessionService.submitAccountAction(
                                            serverUrl, phone, usernameType,
                                            "RESET_PASSWORD",
                                            new ResponseHandler(activity, 1));
                                }
                            }
                        }
                    } else {
                        // activity2 is the same activity. This path also requires authBusy to be
                        // false, which the code-request path above does not check.
                        MainActivity activity2 = this.activity;
                        if (activity2.sessionService != null) {
                            SessionState state2 = activity2.sessionState;
                            if ((state2 == null || !state2.accountBusy) && !activity2.authBusy) {
                                String resetIdentifier = AppUtil.getTrimmedText(activity2.resetPhoneInput);
                                String resetCode = AppUtil.getTrimmedText(activity2.resetCodeInput);
                                // The password is read without trimming, so leading and trailing
                                // spaces count toward its length and are sent as typed.
                                String newPassword = activity2.resetNewPasswordInput.getText().toString();
                                String usernameType = resetIdentifier.contains("@")
                                        ? "EMAIL"
                                        : "SMS";
                                if (resetIdentifier.isEmpty()) {
                                    activity2.showFieldError(
                                            activity2.resetPhoneInput, "请输入手机号或邮箱");
                                } else if (!resetCode.matches("[0-9]{6}")) {
                                    activity2.showFieldError(activity2.resetCodeInput, "请输入 6 位验证码");
                                } else if (newPassword.length() < 8 ||
                                        newPassword.length() > 64 ||
                                        !newPassword.matches("(?s).*[A-Za-z].*") ||
                                        !newPassword.matches("(?s).*[0-9].*")) {
                                    activity2.showFieldError(activity2.resetNewPasswordInput,
                                            "密码需为 8–64 位且包含字母和数字");
                                } else {
                                    String serverUrl = activity2.getServerUrl();
                                    if (!MainActivity.checkStreamUrl(serverUrl, false)) {
                                        activity2.showMessage(
                                                "登录服务暂不可用，请稍后重试或联系客服。");
                                        activity2.navigateTo(ScreenRoute.ADVANCED);
                                    } else {
                                        // authBusy is set, the UI refreshed and the password field
                                        // wiped before the service checks. Every failure after
                                        // this point therefore reports through the callback
                                        // instead of returning silently.
                                        activity2.authBusy = true;
                                        activity2.refreshUi();
                                        activity2.resetNewPasswordInput.setText("");
                                        activity2.hideKeyboard();
                                        SessionService service = activity2.sessionService;
                                        // pendingAccount goes to the task as its request id.
                                        String requestId = activity2.pendingAccount;
                                        ResponseHandler callback = new ResponseHandler(activity2, 9);
                                        // The service needs a store and its own status must not be
                                        // busy; otherwise the callback gets a please-wait failure
                                        // and nothing is queued.
                                        if (service.store != null && !service.status.accountBusy) {
                                            String baseUrl;
                                            try {
                                                // A null address is passed as empty text. Any
                                                // exception from normalizing is reported as an
                                                // invalid HTTPS service address, and no task is
                                                // queued.
                                                baseUrl = MembershipApiClient.normalizeServiceUrl(
                                                        serverUrl != null ? serverUrl.trim() : "");
                                            } catch (Exception e) {
                                                service.notifyResult(callback, false,
                                                        "请先填写有效的 HTTPS 会员服务地址", null);
                                                return;
                                            }
                                            SessionState status = service.status;
                                            // Busy is set on the calling thread before the task is
                                            // queued. A second click, or another account action,
                                            // then sees status.accountBusy and is turned away at the
                                            // check above.
                                            status.accountBusy = true;
                                            status.message = "正在重置密码…";
                                            service.publishStatus();
                                            // The auth epoch at submission time is read on this
                                            // thread and travels with the task.
                                            long epoch = service.authEpoch;
                                            // The reset form passes 1 as the last argument. The
                                            // registration call in case 8 passes 0 and an
                                            // agreements object in its place.
                                            service.ioExecutor.execute(new AccountRequestTask(service, baseUrl,
                                                    resetIdentifier, usernameType, requestId, resetCode,
                                                    newPassword, epoch, callback, 1));
                                        } else {
                                            service.notifyResult(callback, false,
                                                    "正在处理其他账号操作，请稍候", null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Asks for a registration SMS code. Only mainland mobile numbers are accepted, using
            // the same pattern as the reset path, and the branch has its own 60-second cooldown.
            // The result goes to ResponseHandler code 2; authBusy is not checked here.
            case 5: {
                MainActivity activity = this.activity;
                if (activity.sessionService == null) {
                    return;
                }
                SessionState state = activity.sessionState;
                if (state != null && state.accountBusy) {
                    return;
                }
                String phone = AppUtil.getTrimmedText(activity.phoneInput);
                if (!phone.matches("1[3-9][0-9]{9}")) {
                    activity.showFieldError(
                            activity.phoneInput, "请输入有效的中国大陆手机号");
                } else {
                    String serverUrl = activity.getServerUrl();
                    if (!MainActivity.checkStreamUrl(serverUrl, false)) {
                        activity.showMessage("登录服务暂不可用，请稍后重试或联系客服。");
                        activity.navigateTo(ScreenRoute.ADVANCED);
                    } else {
                        activity.registerCodeCooldownEnd =
                                SystemClock.elapsedRealtime() + 60000L;
                        activity.tickCooldowns();
                        activity.sessionService.submitAccountAction(
                                serverUrl, phone, "SMS", "REGISTER",
                                new ResponseHandler(activity, 2));
                    }
                }
                break;
            }
            case 6:
            case 7: {
                // agreementVersion holds the action code: 6 calls openAgreement with true and 7
                // with false.
                int agreementVersion = action;
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.openAgreement(agreementVersion == 6);
                break;
            }
            // Submits a registration. The checks run in order: phone, code, password, agreement
            // versions loaded, consent box ticked, service address. The first one that fails shows
            // its message and stops.
            case 8: {
                MainActivity activity = this.activity;
                if (activity.sessionService == null) {
                    return;
                }
                SessionState state = activity.sessionState;
                if ((state != null && state.accountBusy) || activity.authBusy) {
                    return;
                }
                String phone = AppUtil.getTrimmedText(activity.phoneInput);
                String registerCode = AppUtil.getTrimmedText(activity.smsCodeInput);
                String newPassword = activity.newPasswordInput.getText().toString();
                if (!phone.matches("1[3-9][0-9]{9}")) {
                    activity.showFieldError(
                            activity.phoneInput, "请输入有效的中国大陆手机号");
                } else if (!registerCode.matches("[0-9]{6}")) {
                    activity.showFieldError(activity.smsCodeInput, "请输入 6 位验证码");
                } else if (newPassword.length() < 8 || newPassword.length() > 64 ||
                        !newPassword.matches("(?s).*[A-Za-z].*") ||
                        !newPassword.matches("(?s).*[0-9].*")) {
                    activity.showFieldError(activity.newPasswordInput,
                            "密码需为 8–64 位且包含字母和数字");
                } else if (activity.termsVersion == null || activity.privacyVersion == null) {
                    activity.showMessage("正在读取协议版本，请稍候");
                    activity.checkServerUrl();
                } else {
                    CompoundButton agreeCheckBox = activity.agreeCheckBox;
                    if (agreeCheckBox != null && agreeCheckBox.isChecked()) {
                        String serverUrl = activity.getServerUrl();
                        if (!MainActivity.checkStreamUrl(serverUrl, false)) {
                            activity.showMessage("登录服务暂不可用，请稍后重试或联系客服。");
                            activity.navigateTo(ScreenRoute.ADVANCED);
                        } else {
                            // The versions recorded as accepted are the ones the activity holds at
                            // this moment, each paired with an accepted flag of true.
                            JSONObject agreements = new JSONObject();
                            try {
                                agreements.put("user_agreement_version", activity.termsVersion)
                                        .put("user_agreement_accepted", true)
                                        .put("privacy_policy_version", activity.privacyVersion)
                                        .put("privacy_policy_accepted", true);
                            } catch (Exception e) {
                                activity.showMessage("协议信息无效，请重试");
                                return;
                            }
                            // As in the reset path, authBusy is raised and the password field
                            // wiped before the service checks, so later failures go through the
                            // callback.
                            activity.authBusy = true;
                            activity.refreshUi();
                            activity.newPasswordInput.setText("");
                            activity.hideKeyboard();
                            // The request sequence number, address, phone and password are
                            // captured now and given to RegisterCallback. pendingVerifyToken goes
                            // to the task as its request id.
                            int requestSerial = activity.requestSeq;
                            SessionService service = activity.sessionService;
                            String requestId = activity.pendingVerifyToken;
                            RegisterCallback callback = new RegisterCallback(activity, requestSerial,
                                    serverUrl, phone, newPassword);
                            if (service.store != null && !service.status.accountBusy) {
                                String baseUrl;
                                try {
                                    baseUrl = MembershipApiClient.normalizeServiceUrl(
                                            serverUrl != null ? serverUrl.trim() : "");
                                } catch (Exception e) {
                                    service.notifyResult(callback, false,
                                            "请先填写有效的 HTTPS 会员服务地址", null);
                                    return;
                                }
                                SessionState status = service.status;
                                // Busy is set and published on this thread before the task is
                                // queued, so a second submit is turned away by the status check
                                // above.
                                status.accountBusy = true;
                                status.message = "正在注册…";
                                service.publishStatus();
                                long epoch = service.authEpoch;
                                service.ioExecutor.execute(new AccountRequestTask(service, baseUrl, phone,
                                        newPassword, requestId, registerCode, agreements, epoch,
                                        callback, 0));
                            } else {
                                service.notifyResult(callback, false,
                                        "正在处理其他账号操作，请稍候", null);
                            }
                        }
                    } else {
                        activity.showMessage("请先阅读并同意用户协议与隐私政策");
                    }
                }
                break;
            }
            // Saves the stream address and session settings for the current account. While an
            // account action, translation or stream runs, the branch shows a message and saves
            // nothing.
            case 9: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                if (!activity.checkLoginOrPrompt()) {
                    return;
                }
                SessionState state = activity.sessionState;
                if (!state.accountBusy && !state.translating && !state.streaming) {
                    JSONObject settings = activity.getSessionConfig();
                    // An empty field means keep the saved address: the saved streamUrl is checked
                    // instead, so a save with a blank field works once an address exists. With
                    // nothing saved, the blank field fails the RTMP check.
                    String inputText = activity.streamUrlInput.length() == 0
                            ? settings.optString("streamUrl", "")
                            : AppUtil.getTrimmedText(activity.streamUrlInput);
                    boolean validUrl = MainActivity.checkStreamUrl(inputText, true);
                    EditText streamUrlInput = activity.streamUrlInput;
                    if (!validUrl) {
                        activity.showFieldError(streamUrlInput,
                                "请输入包含直播密钥的完整 RTMP 或 RTMPS 地址。");
                    } else {
                        SessionService service = activity.sessionService;
                        String region = settings.optString(
                                "region", MainActivity.REGION_IDS[0]);
                        String workspace = settings.optString("workspace", "");
                        // The public settings carry the saved key masked; the stored key is
                        // taken from the selected connection below.
                        String apiKey = "";
                        String targetLanguage = settings.optString(
                                "targetLanguage", "en");
                        String mode = settings.optString("mode", "voice");
                        // If the service cannot change the account, has no account or has no
                        // store, this block is skipped without a message. The field handling after
                        // the block still runs.
                        if (service.canChangeAccount() && service.account != null
                                && service.store != null) {
                            try {
                                JSONObject connection = service.loadConnectionConfig();
                                // toRuntimeConfig supplies the selected connection's values, used
                                // only where the public settings gave nothing. apiKey always
                                // starts empty, so it always comes from the selected connection.
                                JSONObject selected = ResultHelper.toRuntimeConfig(connection);
                                if (region == null || region.isEmpty()) {
                                    region = selected.optString("region", "cn-beijing");
                                }
                                workspace = workspace == null
                                        ? selected.optString("workspace", "")
                                        : workspace.trim();
                                if (apiKey == null || apiKey.isEmpty()) {
                                    apiKey = selected.optString("apiKey", "");
                                }
                                if (targetLanguage == null || targetLanguage.isEmpty()) {
                                    targetLanguage = selected.optString("targetLanguage", "en");
                                }
                                if (mode == null || mode.isEmpty()) {
                                    mode = selected.optString("mode", "voice");
                                }
                                String streamUrl = inputText == null
                                        ? connection.optString("streamUrl", "")
                                        : inputText.trim();
                                // A blank workspace skips the URL check; a non-blank one must pass
                                // it together with the region.
                                if (!workspace.isEmpty()) {
                                    FrameBuffers.buildRealtimeUrl(region, workspace);
                                }
                                // Language and speech support are checked against the qwen tables.
                                if (!ProviderCatalog.supportsTargetLanguage("qwen", targetLanguage)) {
                                    throw new IllegalArgumentException();
                                }
                                if (!"voice".equals(mode) && !"subtitles".equals(mode)) {
                                    throw new IllegalArgumentException();
                                }
                                if ("voice".equals(mode) &&
                                        !ProviderCatalog.supportsSpeechOutput("qwen", targetLanguage)) {
                                    throw new IllegalArgumentException();
                                } else if (!apiKey.isEmpty() &&
                                        !apiKey.matches("[\\x21-\\x7E]{1,4096}")) {
                                    throw new IllegalArgumentException();
                                } else {
                                    // The RTMP check runs only when an address is present. Any
                                    // exception from it ends in the catch below, before the config
                                    // is changed.
                                    if (!streamUrl.isEmpty()) {
                                        SessionService.validateRtmpUrl(streamUrl);
                                    }
                                    connection = ResultHelper.updateConnection(connection, region, workspace,
                                            apiKey, targetLanguage, mode, streamUrl);
                                    String payloadError = ResultHelper.checkPayloadSize(connection);
                                    if (payloadError != null) {
                                        service.status.message = payloadError;
                                        service.publishStatus();
                                    } else {
                                        service.store.saveAccount(
                                                service.account.getString("account_id"),
                                                connection);
                                        service.status.message = "设置已加密保存在当前账号下";
                                        service.publishStatus();
                                    }
                                }
                            } catch (Exception e) {
                                // Every failure in this block gets the same message, which names
                                // region, workspace, key and address without saying which one was
                                // wrong.
                                service.status.message = "保存失败，请检查区域、业务空间、密钥或直播地址";
                                service.publishStatus();
                            }
                        }
                        // Settings are read again after the save attempt. The field is cleared
                        // only if its submitted text now equals the saved address, which holds
                        // after a successful save or when a blank field stood for the saved value.
                        // The hint then says a blank field keeps the saved address.
                        JSONObject latestSettings = activity.getSessionConfig();
                        // This compares references: if streamUrlInput was replaced while the save
                        // ran, the new field is left alone.
                        if (activity.streamUrlInput == streamUrlInput
                                        && inputText.equals(
                                                latestSettings.optString("streamUrl"))) {
                            activity.streamUrlInput.setText("");
                            activity.streamUrlInput.setHint(latestSettings.optString("streamUrl", "")
                                            .isEmpty()
                                    ? "粘贴包含直播密钥的完整地址"
                                    : "已保存；留空保持不变");
                            activity.hideKeyboard();
                        }
                    }
                } else {
                    activity.showMessage(
                            "请停止同传和直播，待处理完成后再保存。");
                }
                break;
            }
            // With microphone permission, the branch goes straight to the live screen and prepares
            // the audio route. Otherwise it records the current account key (empty when there is
            // no service) and requests RECORD_AUDIO with request code 103, whose result arrives in
            // the activity's permission callback.
            case 10: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    activity.navigateTo(ScreenRoute.LIVE);
                    activity.prepareAudioRoute();
                } else {
                    activity.permissionSessionKey = activity.sessionService == null
                            ? ""
                            : activity.sessionService.accountKey();
                    activity.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            103);
                }
                break;
            }
            // Same as the permission-granted path of code 10, with no permission check.
            case 11: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.LIVE);
                activity.prepareAudioRoute();
                break;
            }
            // Opens the connection list, but only after the login check passes.
            case 12: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                ScreenRoute target = ScreenRoute.CONNECTION;
                if (!activity.checkLoginOrPrompt()) {
                    return;
                }
                activity.navigateTo(target);
                break;
            }
            case 13: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.VOICE_PREVIEW);
                break;
            }
            // Saves the membership service address to the private ui preferences. The order is:
            // format check, refusal while logged in, service present. The preference is written
            // only when the service holds no account object; otherwise the save-failed message
            // appears.
            case 14: {
                MainActivity activity = this.activity;
                String url = activity.serverUrlInput == null
                        ? ""
                        : AppUtil.getTrimmedText(activity.serverUrlInput);
                if (!MainActivity.checkStreamUrl(url, false)) {
                    activity.showFieldError(activity.serverUrlInput,
                            "请输入有效的 HTTPS 会员服务地址，不含账号、查询参数或片段。");
                    return;
                }
                SessionService service = activity.sessionService;
                if (service != null &&
                        activity.sessionState != null &&
                        activity.sessionState.loggedIn) {
                    activity.showMessage("已登录时不能修改服务地址；请先退出账号。");
                    return;
                }
                if (service == null) {
                    activity.showMessage("应用服务尚未连接，请稍候。");
                    return;
                }
                boolean preferenceSaved = false;
                if (service.account == null) {
                    try {
                        String saved = MembershipApiClient.normalizeServiceUrl(url.trim());
                        // commit() writes synchronously and returns whether it succeeded, so the
                        // message shown matches the real outcome. Normalizing errors also count as
                        // a failed save.
                        preferenceSaved = service.getSharedPreferences("ui", 0).edit()
                                .putString("membership_base", saved).commit();
                    } catch (Exception ignored) {
                        preferenceSaved = false;
                    }
                }
                if (preferenceSaved) {
                    activity.showMessage("已保存会员服务地址。");
                } else {
                    activity.showMessage("保存失败，请检查地址后重试。");
                }
                break;
            }
            // Sends a demo comment to checkEvent with a fresh id of the form local- plus a random
            // UUID, the trimmed text, and an empty category. Any exception is swallowed, and the
            // field is cleared only after checkEvent returns normally.
            case 15: {
                MainActivity activity = this.activity;
                if (activity.sessionService == null) {
                    return;
                }
                try {
                    String sourceMessageId = "local-" + UUID.randomUUID();
                    EditText textEdit = activity.demoCommentInput;
                    JSONObject input = new JSONObject()
                            .put("sourceMessageId", sourceMessageId)
                            .put("text", textEdit == null ? "" : textEdit.getText().toString().trim())
                            .put("category", "");
                    activity.sessionService.checkEvent(input);
                    activity.demoCommentInput.setText("");
                } catch (Exception ignored) {
                }
                break;
            }
            // Clearing editingConnectionId and the drafts makes the editor open as a new
            // connection. Case 2 treats a null id as new and requires credentials.
            case 16: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.editingConnectionId = null;
                activity.draftTargetLanguage = null;
                activity.draftOutputMode = null;
                activity.navigateTo(ScreenRoute.CONNECTION_EDIT);
                break;
            }
            // Picks the live screen when the microphone is already granted and the permission
            // screen when it is not.
            case 17: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        ? ScreenRoute.LIVE
                        : ScreenRoute.PERMISSION);
                break;
            }
            case 18: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.REGISTER);
                break;
            }
            case 19: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.navigateTo(ScreenRoute.ACCOUNT);
                break;
            }
            // Prepares the audio route without changing screen.
            case 20: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.prepareAudioRoute();
                break;
            }
            // Codes 21 and 22 pass the output mode in upper case, VOICE or SUBTITLES, unlike the
            // lower-case voice and subtitles used in saved connections.
            case 21: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.switchOutputMode("VOICE");
                break;
            }
            case 22: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.switchOutputMode("SUBTITLES");
                break;
            }
            // Asks for confirmation before switching to pass-through of the original microphone
            // audio. Confirming hands off to ActionDialogListener with code 3; cancel just closes
            // the dialog.
            case 23: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                new AlertDialog.Builder(activity).setTitle("选择原声直通")
                        .setMessage(
                                "下次开始后，观众会听到麦克风原声，不做语音翻译。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(
                                "使用原声",
                                new ActionDialogListener(activity, 3))
                        .show();
                break;
            }
            case 24: {
                showSubtitleSettings(view);
                break;
            }
            // Bottom sheet for a spending limit per session. The input accepts decimal numbers,
            // and ClickHandler with code 2 receives the field itself, so it sees the value present
            // when save is pressed. While translating, streaming or busy, nothing happens and no
            // message is shown.
            case 25: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                if (!activity.checkLoginOrPrompt()) {
                    return;
                }
                SessionState state = activity.sessionState;
                if (state.translating || state.streaming || state.accountBusy) {
                    return;
                }
                LinearLayout layout = activity.newVerticalLayout();
                EditText maxCostInput = activity.addInputField(
                        24, layout, "单场最多花费（元）", "留空表示不限", false);
                maxCostInput.setInputType(
                        InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_NUMBER_FLAG_DECIMAL);
                activity.addWithTopMargin(layout, LiveTranslatorUtils.createTextView(activity,
                        "不设置时，最多使用本账号当前可用余额。", 16, -9738401), 12);
                activity.addWithTopMargin(
                        layout, LiveTranslatorUtils.createButton(activity,
                                "保存", true, new ClickHandler(2,
                                        activity, maxCostInput)), 16);
                activity.showBottomSheet(layout, "单场最多花费");
                break;
            }
            case 26: {
                openLiveEntry(view);
                break;
            }
            // Starts the live flow with no login or state check of its own.
            case 27: {
                MainActivity activity = this.activity;
                String[] regions = MainActivity.REGION_IDS;
                activity.startLiveFlow();
                break;
            }
            case 28: {
                showProductPicker(view);
                break;
            }
            // Every action code not listed above, including negative ones, opens the
            // translation-replacement dialog. It is only available while translation runs.
            default: {
                // Builds a dialog with two fields, the source term and its replacement, and passes
                // them on confirm to ReplaceTranslationListener together with the account key and
                // the target language. Without a service or a running translation, only a message
                // is shown.
                MainActivity activity = this.activity;
                SessionService service = activity.sessionService;
                if (service == null ||
                        activity.sessionState == null ||
                        !activity.sessionState.translating) {
                    activity.showMessage("请在同传进行中修正译法");
                    return;
                }
                String sessionKey = service.accountKey();
                LinearLayout replacementLayout = activity.newVerticalLayout();
                replacementLayout.setPadding(activity.dp(20), activity.dp(8), activity.dp(20),
                        activity.dp(8));
                EditText sourceTextInput =
                        activity.addInputField(120, replacementLayout, "中文原词", "需要修正的词", false);
                EditText translationInput =
                        activity.addInputField(300, replacementLayout, "目标译法", "应使用的译法", false);
                // The target language is read when the dialog opens, defaulting to en, so a later
                // language change does not reach this listener.
                String targetLanguage = activity.sessionService.translationSettings()
                        .optString("targetLanguage", "en");
                new AlertDialog.Builder(activity).setTitle("修正本场译法")
                        .setMessage(
                                "千问自备连接支持换入；收尾期间请暂停讲话。停止后会转入待确认词条。")
                        .setView(replacementLayout).setNegativeButton("取消", null)
                        .setPositiveButton("换入译法",
                                new ReplaceTranslationListener(activity,
                                        sessionKey, sourceTextInput, translationInput,
                                        targetLanguage))
                        .show();
                break;
            }
        }
    }
}
