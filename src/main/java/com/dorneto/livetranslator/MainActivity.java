/*
 * Drives the whole interface of a live translation app from one activity. Each screen is built in
 * code on its first visit, cached in pageViews under contentFrame, and shown or hidden by
 * navigateTo, which also tears down the page being left. The activity binds to SessionService in
 * onStart. refreshUi then recomputes text, visibility and enabled state for every built widget
 * from the service's SessionState flags (loggedIn, translating, streaming, accountBusy) and the
 * local requestInFlight, authBusy and pendingMode. Start, streaming and permission flows record
 * the account key, page or a requestSeq token when they begin and check them again before acting.
 * Form inputs, secrets above all, are wiped when leaving account pages, on stop and on destroy.
 */
package com.dorneto.livetranslator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LiveStartTask;
import unnamed.AccountClient;
import unnamed.ActivityHolder;
import unnamed.ClickHandler;
import unnamed.ClickActionListener;
import unnamed.ThemedSpinnerAdapter;
import unnamed.DocumentImportTask;
import unnamed.BackInvokeHelper;
import unnamed.ScreenRoute;
import unnamed.TicketActionTask;
import unnamed.NavigationTask;
import unnamed.ImageTask;
import unnamed.ProductKnowledgeUi;
import unnamed.ActionDialogListener;
import unnamed.MainActivityClickListener;
import unnamed.SessionState;
import unnamed.VoicePreviewPanel;
import unnamed.LiveStreamController;
import unnamed.ResponseHandler;
import unnamed.TrackState;
import unnamed.LiveTranslatorUtils;
import unnamed.ReplyHandler;
import unnamed.SupportPanel;
import unnamed.AndroidCompatHelper;
import unnamed.MicrophoneClickListener;
import unnamed.ReconnectBudget;
import unnamed.RechargePanel;
import unnamed.ContinuationHelpers;
import unnamed.ProviderCatalog;
import unnamed.AudioConfig;
import unnamed.ConnectionClickListener;
import unnamed.TranslateButton;
import unnamed.BillingPanel;
import unnamed.ActivityHolder2;
import unnamed.MembershipApiClient;
import unnamed.TranslationRouteUtils;
import unnamed.PriceQuoteCallback;
import unnamed.AppUtil;
import unnamed.SessionTask5;
import unnamed.BackInvokedListener;
import unnamed.RequestHandler2;
import unnamed.ClickHandler2;
import unnamed.WindowInsetsPadder;
import unnamed.ActionClickListener;
import unnamed.ItemSelectListener;
import unnamed.CheckedChangeListener;
import unnamed.TaskConsumer;
import unnamed.MainMenuClickListener;
import unnamed.FrameBuffers;
import unnamed.LiveCommentPanel;
import unnamed.DraftRecognitionTask;
import unnamed.ServiceBinding;
import unnamed.ServiceCallback;
import unnamed.ServiceResultCallback;
import unnamed.SpinnerSelectionListener;

/**
 * All state is held in public fields. The listener, task and panel objects built throughout this
 * class receive this activity in their constructors. Widget fields stay null until navigateTo
 * first builds the page that owns them, so methods that touch them check for null first.
 */
public final class MainActivity extends Activity {
    /**
     * Region ids ordered to match the regionSpinner entries built for CONNECTION_EDIT. Index 0 is
     * "cn-beijing" and index 1 is "ap-southeast-1", the same order the edit page uses when it
     * selects position 1 for a saved "ap-southeast-1" region.
     */
    public static final String[] REGION_IDS = {
            "cn-beijing",
            "ap-southeast-1"
    };
    public TextView costHint;
    public LinearLayout qwenConfigLayout;
    /**
     * Each *CooldownEnd field is a SystemClock.elapsedRealtime() deadline in milliseconds.
     * tickCooldowns compares them with the current clock to relabel the matching send-code button.
     * A value of 0, or any past time, means no cooldown.
     */
    public long resetCodeCooldownEnd;
    public Button topUpButton;
    public LinearLayout volcConfigLayout;
    public long bindCodeCooldownEnd;
    public Button audienceLangButton;
    public LinearLayout targetLangContainer;
    public long cancelCodeCooldownEnd;
    /**
     * Holds a start request parked by requestStartSync while runtime permissions (request code
     * 102) are pending. onRequestPermissionsResult reads it and nulls it, and clearPendingRequests
     * also drops it.
     */
    public JSONObject pendingPayload;
    public EditText connectionNameInput;
    /**
     * The sessionId argument given to requestStartSync. It is handed back unchanged to
     * startSession once the permission result arrives.
     */
    public String pendingSessionTag;
    public EditText volcResourceIdInput;
    /**
     * Despite its name, this holds the service accountKey() captured in requestStartSync. The 102
     * permission result refuses to start when the current account key differs from it.
     */
    public String pendingSessionId;
    public EditText volcApiKeyInput;
    public ServiceResultCallback pendingCallback;
    public EditText volcAppIdInput;
    public EditText demoCommentInput;
    public SessionState sessionState;
    public EditText volcAppKeyInput;
    /**
     * True only while a bindService call has succeeded. onDestroy calls unbindService only when it
     * is set, and it is reset to false right after.
     */
    public boolean bound;
    public EditText volcAccessKeyInput;
    /**
     * True from onStart until onStop. Permission results, requestStartSync, requestPermissionFor
     * and startPendingMode all refuse to act while it is false, so work is never started for an
     * activity in the background.
     */
    public boolean started;
    public Spinner providerSpinner;
    /**
     * Tracks whether the camera preview is currently attached to previewSurface. refreshUi
     * compares it with the desired state so it attaches or detaches only on a transition, never on
     * every refresh. onStop resets it after detaching.
     */
    public boolean previewShown;
    /**
     * When null, CONNECTION_EDIT builds a blank "new connection" form with the provider spinner
     * enabled. Otherwise the form is filled from the saved connection with this id, and the
     * provider spinner is locked.
     */
    public String editingConnectionId;
    /**
     * Activity-side busy flag. refreshUi treats it like sessionState.accountBusy for the login,
     * register, reset, bind and cancel buttons, disabling them and showing the in-progress label.
     */
    public boolean authBusy;
    public String draftLabel;
    public FrameLayout contentFrame;
    /**
     * Language code preselected by refreshTargetLanguage. A null value is treated as "en".
     */
    public String draftTargetLanguage;
    public Button startNavButton;
    /**
     * Only the value "subtitles" selects the second outputModeSpinner entry (subtitles only). Any
     * other value, null included, selects the first.
     */
    public String draftOutputMode;
    public Button mineNavButton;
    public SurfaceView previewSurface;
    public TranslateButton startLiveButton;
    public Button signUpButton;
    public Button pushStreamButton;
    public Button forgotPasswordButton;
    public Button modeButton;
    public Button bindEmailButton;
    public TextView outputLabel;
    public Button cancelAccountButton;
    public TextView outputHint;
    public EditText phoneInput;
    public TextView audioRouteLabel;
    public EditText newPasswordInput;
    public Button voiceOnlyButton;
    public EditText smsCodeInput;
    public Button subtitleOnlyButton;
    public Button sendRegisterCodeButton;
    public Button originalButton;
    public Button finishRegisterButton;
    public Button loginButton;
    public Button userAgreementButton;
    public Button logoutButton;
    public Button privacyButton;
    public Button saveConnectionButton;
    public CheckBox agreeCheckBox;
    public Button saveStreamEntryButton;
    public EditText resetPhoneInput;
    public TextView statusLabel;
    public EditText resetCodeInput;
    /**
     * Null until the service connection supplies it, and null again after onDestroy. Almost every
     * method checks it before use, because onCreate's first navigateTo runs before onStart binds
     * the service.
     */
    public SessionService sessionService;
    public TextView pushHintLabel;
    public EditText resetNewPasswordInput;
    public ProductKnowledgeUi productController;
    public TextView chineseLabel;
    public Button resetSendCodeButton;
    public LiveCommentPanel chatController;
    public TextView translationLabel;
    public Button resetPasswordButton;
    public BillingPanel hostedController;
    public TextView micStatusLabel;
    public EditText bindEmailInput;
    public SupportPanel memberToolsController;
    public TextView accountStatusLabel;
    public EditText bindEmailCodeInput;
    public VoicePreviewPanel voicePreviewController;
    public TextView accountInfoLabel;
    public EditText bindPasswordInput;
    public RechargePanel rechargeController;
    public TextView connectionHintLabel;
    public Button bindSendCodeButton;
    /**
     * The page that was current when requestStartSync parked its request. The 102 permission
     * result fails the request as stale if the user has since moved to another page.
     */
    public ScreenRoute pendingPage;
    public TextView streamHintLabel;
    public Button bindConfirmButton;
    public TextView accountDisplayLabel;
    public EditText cancelPasswordInput;
    public EditText cancelCodeInput;
    public Button accountButton;
    public LinearLayout messageContainer;
    public LinearLayout loginFormLayout;
    public Spinner cancelChannelSpinner;
    public LinearLayout bottomNav;
    public LinearLayout accountMenuLayout;
    public CheckBox cancelConfirmCheckBox;
    public Dialog dialog;
    public FrameLayout previewContainer;
    public Button cancelSendCodeButton;
    public AlertDialog alertDialog;
    public EditText serverUrlInput;
    public Button cancelConfirmButton;
    /**
     * Set by startTranslation when it submits a start and cleared by clearPendingRequests. While
     * set, refreshUi disables the start button and keeps it showing the PREPARING state, and a
     * second startTranslation call does nothing.
     */
    public boolean requestInFlight;
    public EditText loginAccountInput;
    public String pendingAccount;
    /**
     * Counts upward. startTranslation pre-increments it to get a fresh token for its callback, and
     * clearPendingRequests increments it so that every token captured earlier no longer equals the
     * current value.
     */
    public int requestSeq;
    /** Expired-quote retries of the current start; the first expiry refreshes the quote once. */
    public int retryCount;
    public EditText passwordInput;
    public String pendingPhone;
    public int lastRequestToken;
    public EditText workspaceInput;
    public String termsUrl;
    /** Agreement versions shown on REGISTER, echoed back with the registration. */
    public String termsVersion;
    public String privacyVersion;
    /**
     * elapsedRealtime() in milliseconds at which recording began. refreshUi shows an elapsed mm:ss
     * timer only while translating and while this is positive.
     */
    public long recordingStartedAt;
    public EditText apiKeyInput;
    public String privacyUrl;
    public EditText streamUrlInput;
    public String accountEmail;
    public Spinner regionSpinner;
    public String draftModel;
    /**
     * Price data used with balanceMicro to estimate the remaining live time in
     * updateBalanceLabels. A successful updateSessionSetting sets it back to null, together with
     * budgetMicro.
     */
    public JSONObject priceTable;
    public Spinner targetLanguageSpinner;
    public String draftVoiceName;
    public TextView balanceLabel;
    public Spinner outputModeSpinner;
    public String pendingVerifyToken;
    public TextView feeLabel;
    public LinearLayout connectionListLayout;
    public long registerCodeCooldownEnd;
    /**
     * One cached view per route, each added as a child of contentFrame. Exactly the entry for
     * currentPage is visible after navigateTo. CONNECTION_EDIT is the only page that is removed
     * and rebuilt when it is entered from another page.
     */
    public final EnumMap<ScreenRoute, View> pageViews = new EnumMap<>(ScreenRoute.class);
    /**
     * Bound to the main looper. tickCooldowns and onStop both call
     * removeCallbacksAndMessages(null), which drops every pending post on this handler, not just
     * the cooldown tick.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at LIVE. onCreate changes it to WELCOME until onboarding is complete, and to a saved
     * page ordinal when the activity is recreated.
     */
    public ScreenRoute currentPage = ScreenRoute.LIVE;
    /**
     * 1 means no permission-gated start is pending. 2 is a translation start, which needs the
     * microphone, and 3 is a camera stream start. Any value other than 1 disables the start and
     * push buttons in refreshUi, and navigating away from LIVE resets it to 1.
     */
    public int pendingMode = 1;
    /**
     * Account key recorded by requestPermissionFor. startPendingMode proceeds only if the service
     * still reports the same key, so a start never runs for a different account that logged in
     * meanwhile.
     */
    public String pendingStartKey = "";
    /**
     * Account key that a request-code-103 permission result must match before it moves from the
     * PERMISSION page to LIVE.
     */
    public String permissionSessionKey = "";
    /**
     * Wallet balance as a decimal string of micro units (millionths of a yuan). An empty or
     * malformed value is shown as unknown, because only strings matching the canonical digit
     * pattern are parsed.
     */
    public String balanceMicro = "";
    /**
     * Per-session spending cap in micro units. An empty value makes refreshUi show the generic
     * cost hint instead of a maximum charge.
     */
    public String budgetMicro = "";
    public String accountDisplayName = "";
    public String accountEmailDisplay = "";
    public final ServiceBinding serviceConnection = new ServiceBinding(this);

    /**
     * Besides text size and selection, it appends a "current page" suffix to the content
     * description of the selected tab, so screen readers announce which tab is active.
     */
    public static void setNavItemState(Button button, boolean isSelected) {
        button.setTextSize(16.0f);
        button.setSelected(isSelected);
        LiveTranslatorUtils.styleButton(button, isSelected);
        button.setContentDescription(((Object) button.getText()) + (isSelected ? "，当前页面" : ""));
    }

    /**
     * Opens the system app-details settings page for this package, using a package: URI built from
     * getPackageName().
     */
    public static void openAppSettings(MainActivity activity) {
        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Null buttons are ignored because their page may not have been built yet. While time remains,
     * the button is disabled and shows a whole-second countdown.
     */
    public static void updateSendCodeButton(Button button, long cooldownEnd, long now) {
        if (button == null) {
            return;
        }
        // Rounds the remaining milliseconds up to whole seconds. For example, 1001 ms gives
        // (1001+999)/1000 = 2, exactly 1000 ms gives 1, and 0 ms gives 0. A deadline already
        // passed by 500 ms gives 499/1000 = 0, so the button is enabled again.
        long remaining = ((cooldownEnd - now) + 999) / 1000;
        if (remaining > 0) {
            button.setEnabled(false);
            button.setText("重新获取（" + remaining + "s）");
            return;
        }
        button.setEnabled(true);
        button.setText("获取验证码");
    }

    /** Validates an RTMP(S) stream URL, or a membership service URL when {@code isStreamUrl} is false. */
    public static boolean checkStreamUrl(String input, boolean isStreamUrl) {
        try {
            if (!isStreamUrl) {
                // The normalized value is discarded. What matters is that the call completes; a
                // URISyntaxException or IllegalArgumentException from it is caught below and
                // turned into false.
                MembershipApiClient.normalizeServiceUrl(input);
                return true;
            }
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            if (input.length() <= 2048 && uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawFragment() == null && uri.getPort() != 0 && uri.getPort() <= 65535 && ("rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme)) && uri.getRawPath() != null && uri.getRawPath().length() > 1) {
                return true;
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
        }
        return false;
    }

    /**
     * Accepts only canonical non-negative integers of at most 78 digits with no leading zeros,
     * divides them by 10^6 and strips trailing zeros. For example, "1500000" gives "1.5",
     * "10000000" gives "10" (toPlainString avoids "1E+1"), and "0" gives "0". Anything else, null
     * included, yields the "unconfirmed" placeholder.
     */
    public static String formatMicroAmount(String value) {
        if (value != null && value.matches("0|[1-9][0-9]{0,77}")) {
            return new BigDecimal(value).movePointLeft(6).stripTrailingZeros().toPlainString();
        }
        return "未确认";
    }

    /**
     * Null entries are skipped, so callers can pass widgets from pages that have not been built.
     * Disabled views are also dimmed to 55 % alpha so the state is visible.
     */
    public static void setEnabledAlpha(boolean enabled, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(enabled);
                view.setAlpha(enabled ? 1.0f : 0.55f);
            }
        }
    }

    /**
     * Never writes the stored secret back into the field. The field is always cleared, and when a
     * secret exists the hint tells the user that leaving the field blank keeps the stored value.
     */
    public static void resetSecretInput(EditText input, String savedSecret) {
        if (input != null) {
            input.setText("");
            if (savedSecret != null && !savedSecret.isEmpty()) {
                input.setHint("已保存；留空保持不变");
            }
        }
    }

    public static void showFieldError(EditText input, String message) {
        input.setError(message);
        input.requestFocus();
    }

    /**
     * Counts Unicode code points rather than chars, so a surrogate pair is never split. A
     * 400-emoji string (800 chars) becomes its first 320 emoji followed by "…". Null or empty
     * input returns the fallback.
     */
    public static String truncateOrDefault(String raw, String fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        if (raw.codePointCount(0, raw.length()) <= 320) {
            return raw;
        }
        return raw.substring(0, raw.offsetByCodePoints(0, 320)) + "…";
    }

    /**
     * The rules are checked in order and the first match wins. An open bottom-sheet dialog is
     * closed first. Then page-specific controllers get a chance to handle back, and then each
     * route goes to its parent page. The order matters: with a dialog showing, back must only
     * dismiss the dialog and never leave the page beneath it.
     */
    public final void handleBack() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        // A logged-in user who reaches WELCOME is sent to SETTINGS, not out of the app. A
        // logged-out user on WELCOME falls through to the last branch and moves the task to the
        // background.
        if (currentPage == ScreenRoute.WELCOME && sessionState != null && sessionState.loggedIn) {
            navigateTo(ScreenRoute.SETTINGS);
            return;
        }
        if (currentPage == ScreenRoute.RECHARGE || currentPage == ScreenRoute.BROADCAST_SETTINGS) {
            navigateTo(ScreenRoute.SETTINGS);
            return;
        }
        if (currentPage == ScreenRoute.PERMISSION) {
            navigateTo(ScreenRoute.LIVE);
            return;
        }
        // The product page may hold its own nested back action. In form mode the user must first
        // confirm discarding unsaved edits; otherwise the action runs directly.
        if (currentPage == ScreenRoute.PRODUCT && productController != null && productController.backAction != null) {
            Runnable backAction = productController.backAction;
            if (productController.formMode) {
                productController.confirm("离开编辑", "未保存的修改将丢弃。", backAction);
            } else {
                backAction.run();
            }
            return;
        }
        // The chat panel consumes back only when its handleBack returns true. Otherwise control
        // falls through to the generic rules, which send CHAT to LIVE.
        if (currentPage == ScreenRoute.CHAT && chatController != null && chatController.handleBack()) {
            return;
        }
        // A member-tools sub-view with unsubmitted content asks for confirmation before running
        // its back action. With no back action, the page returns to ACCOUNT.
        if (currentPage == ScreenRoute.MEMBER_TOOLS) {
            if (memberToolsController != null && memberToolsController.backAction != null) {
                Runnable backAction = memberToolsController.backAction;
                if (memberToolsController.showBack) {
                    memberToolsController.showConfirmDialog("离开此页", "未提交的内容将被清除。", backAction);
                } else {
                    backAction.run();
                }
                return;
            }
            navigateTo(ScreenRoute.ACCOUNT);
            return;
        }
        if (currentPage == ScreenRoute.HOSTED) {
            if (hostedController != null && hostedController.backAction != null) {
                hostedController.backAction.run();
                return;
            }
            navigateTo(ScreenRoute.SETTINGS);
            return;
        }
        // The account sub-flows (register, reset, bind, cancel) return to ACCOUNT, CONNECTION_EDIT
        // returns to CONNECTION, settings children return to SETTINGS, and SETTINGS, PRODUCT and
        // CHAT return to LIVE.
        if (currentPage == ScreenRoute.REGISTER || currentPage == ScreenRoute.RESET || currentPage == ScreenRoute.BIND || currentPage == ScreenRoute.CANCEL) {
            navigateTo(ScreenRoute.ACCOUNT);
        } else if (currentPage != ScreenRoute.CONNECTION_EDIT) {
            if (currentPage == ScreenRoute.ACCOUNT || currentPage == ScreenRoute.CONNECTION || currentPage == ScreenRoute.LIVE_ENTRY || currentPage == ScreenRoute.VOICE_PREVIEW || currentPage == ScreenRoute.ADVANCED) {
                navigateTo(ScreenRoute.SETTINGS);
            } else if (currentPage == ScreenRoute.SETTINGS || currentPage == ScreenRoute.PRODUCT || currentPage == ScreenRoute.CHAT) {
                navigateTo(ScreenRoute.LIVE);
            } else {
                // Reached on LIVE, WELCOME and PERMISSION-less top pages. moveTaskToBack keeps the
                // activity instead of finishing it, so its state and service binding survive until
                // the system stops it.
                moveTaskToBack(true);
            }
        } else {
            navigateTo(ScreenRoute.CONNECTION);
        }
    }

    /**
     * Only one banner is shown at a time: any earlier banner is removed first. It does nothing
     * while messageContainer is null, which is the case before onCreate builds the root layout.
     */
    public final void showMessage(String message) {
        if (messageContainer == null) {
            return;
        }
        messageContainer.removeAllViews();
        messageContainer.addView(LiveTranslatorUtils.createWarningView(this, message, -9738401, "知道了", new NavigationTask(this, 12)));
    }

    /**
     * Same single-banner rule as showMessage, but with a caller-chosen color, action label and
     * action.
     */
    public final void showAction(String message, int color, String actionLabel, Runnable action) {
        if (messageContainer == null) {
            return;
        }
        messageContainer.removeAllViews();
        messageContainer.addView(LiveTranslatorUtils.createWarningView(this, message, color, actionLabel, action));
    }

    public final void openAgreement(boolean terms) {
        String url = terms ? termsUrl : privacyUrl;
        if (url == null || url.isEmpty() || !url.startsWith("https://")) {
            showMessage("协议正文地址不可用");
            return;
        }
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
            showMessage("无法打开协议页面");
        }
    }

    /**
     * Focusable in touch mode so the page layout itself can take focus, with shared page padding
     * of 20dp on three sides and 24dp at the bottom.
     */
    public final LinearLayout newPageLayout() {
        LinearLayout view = newVerticalLayout();
        view.setPadding(dp(20), dp(20), dp(20), dp(24));
        view.setFocusableInTouchMode(true);
        return view;
    }

    /**
     * Starting is refused silently unless the service is connected, the user is logged in, nothing
     * is translating, streaming or busy, and no earlier start is in flight. The method then either
     * opens the mode sheet, stops at an audio-route problem, or submits a start whose result
     * arrives through a PriceQuoteCallback.
     */
    public final void startTranslation() {
        if (sessionService != null && sessionState != null && sessionState.loggedIn && !sessionState.translating && !sessionState.streaming && !sessionState.accountBusy && !requestInFlight) {
            JSONObject settings = sessionService.easyStartSettings();
            // No easy-start mode has been chosen yet, so the user picks one from the bottom sheet
            // instead of starting.
            if (settings.optString("mode").isEmpty()) {
                showStartOptions();
            } else if (prepareAudioRoute()) {
                // Marks the start in flight before refreshUi so the button shows PREPARING at
                // once. The token, page and account key are frozen into the callback, and
                // clearPendingRequests later bumps requestSeq so this token stops matching.
                requestInFlight = true;
                int token = ++requestSeq;
                String accountKey = sessionService.accountKey();
                ScreenRoute page = currentPage;
                refreshUi();
                SessionService service = sessionService;
                PriceQuoteCallback callback = new PriceQuoteCallback(this, token, page, accountKey);
                SessionState status = service.status;
                // The service's own status is checked again here. A voice preview that is still
                // playing (previewPlayer non-null) also counts as a conflicting task, and the
                // failure goes through notifyResult with ACTIVE_TASK_CONFLICT.
                if (status.translating || status.streaming || status.accountBusy || service.previewPlayer != null) {
                    service.notifyResult(callback, false, "请先停止当前任务，再开始翻译", TranslationRouteUtils.failureJson("ACTIVE_TASK_CONFLICT"));
                    return;
                }
                if (!service.destroyed && service.account != null) {
                    AccountClient store = service.store;
                    if (store != null) {
                        JSONObject savedSettings;
                        try {
                            // Settings are read again from the store for this account instead of
                            // reusing easyStartSettings(). If the read throws, the start fails
                            // with a contact-support message and an empty failure code.
                            savedSettings = store.loadKnowledge(service.account.getString("account_id"), "easystart");
                        } catch (Exception e) {
                            service.notifyResult(callback, false, "开播设置无法读取，请联系客服恢复", TranslationRouteUtils.failureJson(""));
                            return;
                        }
                        // authEpoch and the access token are captured now so the queued work is
                        // bound to the login that existed at submit time.
                        long generation = service.authEpoch;
                        String accessToken = service.account.optString("access_token");
                        // A one-element array starting as "", passed to both the callback and the
                        // recognition task as a shared mutable slot.
                        String[] quoteHolder = {""};
                        SessionState preparing = service.status;
                        // Status is set to PREPARING before submitting, so any status published
                        // while the account action is queued shows the preparing text.
                        preparing.state = "PREPARING";
                        preparing.message = "正在准备翻译…";
                        service.submitAccountAction(new ServiceCallback(service, generation, accessToken, quoteHolder, savedSettings, callback, 1),
                                new DraftRecognitionTask(service, generation, accessToken, savedSettings, quoteHolder));
                        return;
                    }
                }
                // Reached when the service is destroyed, has no account, or has no store. Each
                // case is reported as a missing membership session.
                service.notifyResult(callback, false, "请先登录后开始", TranslationRouteUtils.failureJson("MEMBERSHIP_SESSION_REQUIRED"));
            }
        }
    }

    /**
     * Returns an empty JSONObject when logged out or disconnected, so callers' optString defaults
     * apply instead of a null check.
     */
    public final JSONObject getSessionConfig() {
        if (sessionService == null || sessionState == null || !sessionState.loggedIn) {
            return new JSONObject();
        }
        return sessionService.translationSettings();
    }

    /**
     * Returns early until the LIVE page exists. feeLabel and topUpButton are created together with
     * balanceLabel, so they are set whenever it is.
     */
    public final void updateBalanceLabels() {
        String cost;
        String balanceText;
        if (balanceLabel == null) {
            return;
        }
        boolean hasBalance = balanceMicro.matches("0|[1-9][0-9]{0,77}");
        String str = "登录后查看余额";
        if (hasBalance) {
            // The balance is truncated, not rounded, to cents. For example, "12345678" micro is
            // 12.345678, which shows as "12.34".
            str = "余额 ¥" + new BigDecimal(balanceMicro).movePointLeft(6).setScale(2, RoundingMode.DOWN).toPlainString();
        } else if (sessionState != null && sessionState.loggedIn) {
            str = "余额暂未读取";
        }
        balanceLabel.setText(str);
        // Below 10,000,000 micro (¥10) the balance uses the warning color. An unknown balance
        // keeps the normal color.
        balanceLabel.setTextColor((!hasBalance || new BigDecimal(balanceMicro).compareTo(new BigDecimal("10000000")) >= 0) ? -14409185 : -4959457);
        topUpButton.setVisibility((sessionState == null || !sessionState.loggedIn) ? 8 : 0);
        if (hasBalance && priceTable != null) {
            // The duration estimate needs both a valid balance and a price table; without either,
            // the generic fee text is shown.
            cost = ContinuationHelpers.estimateLiveDuration(balanceMicro, priceTable);
        } else {
            cost = "";
        }
        if (cost.isEmpty()) {
            balanceText = "费用按讲话时长计算，开始前确认";
        } else {
            balanceText = cost + " · 按讲话时长估算";
        }
        feeLabel.setText(balanceText);
    }

    /**
     * Rebuilds the whole list on each call. Each saved connection gets a summary line and a row of
     * four equal-width buttons (check, edit, use, delete), whose listeners carry action codes 2 to
     * 5 and the connection id. An item without an id gets "" as its id.
     */
    public final void refreshConnectionList() {
        if (connectionListLayout != null) {
            connectionListLayout.removeAllViews();
            if (sessionService == null) {
                addWithTopMargin(connectionListLayout, LiveTranslatorUtils.createTextView(this, "应用服务未连接", 16, -9738401), 8);
                return;
            }
            JSONArray connections = sessionService.connections();
            if (connections.length() == 0) {
                addWithTopMargin(connectionListLayout, LiveTranslatorUtils.createTextView(this, "尚未保存连接，点击「新增连接」开始。", 16, -9738401), 8);
                return;
            }
            String activeId = sessionService.selectedConnectionId();
            for (int i = 0; i < connections.length(); i++) {
                JSONObject item = connections.optJSONObject(i);
                if (item != null) {
                    String itemId = item.optString("id", "");
                    boolean active = itemId.equals(activeId);
                    String provider = item.optString("provider", "qwen");
                    // Any provider value other than "volcengine", including a missing one, is
                    // labelled as the default provider.
                    String providerName = "volcengine".equals(provider) ? "豆包" : "千问";
                    String languageName = ProviderCatalog.findLanguageName(provider, item.optString("targetLanguage", "en"));
                    // Only "subtitles" is labelled subtitles-only. A missing or other outputMode
                    // counts as voice plus subtitles.
                    String outputLabel = "subtitles".equals(item.optString("outputMode", "voice")) ? "仅字幕" : "译音+字幕";
                    TextView nameLabel = LiveTranslatorUtils.createTextView(this, (active ? "● 使用中 · " : "") + item.optString("name", "") + "（" + providerName + " · " + languageName + " · " + outputLabel + "）", 17, active ? -10397256 : -14409185);
                    nameLabel.setMaxLines(2);
                    addWithTopMargin(connectionListLayout, nameLabel, 8);
                    LinearLayout buttonRow = new LinearLayout(this);
                    buttonRow.setOrientation(0);
                    Button testButton = LiveTranslatorUtils.createButton(this, "检查", false, new ConnectionClickListener(this, itemId, 2));
                    Button editButton = LiveTranslatorUtils.createButton(this, "编辑", false, new ConnectionClickListener(this, itemId, 3));
                    Button useButton = LiveTranslatorUtils.createButton(this, active ? "使用中" : "使用", false, new ConnectionClickListener(this, itemId, 4));
                    Button[] buttons = {testButton, editButton, useButton, LiveTranslatorUtils.createButton(this, "删除", false, new ConnectionClickListener(this, itemId, 5))};
                    // The use button is disabled on the active connection, whose label also gets
                    // the in-use marker and accent color.
                    useButton.setEnabled(!active);
                    // The loop bound 4 equals the length of buttons. Each button gets weight 1 and
                    // a 6dp start margin.
                    for (int j = 0; j < 4; j++) {
                        Button button = buttons[j];
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        params.setMarginStart(dp(6));
                        buttonRow.addView(button, params);
                    }
                    addWithTopMargin(connectionListLayout, buttonRow, 4);
                }
            }
        }
    }

    /**
     * Uses the current requestSeq without incrementing it, together with the current page and
     * account key, so a later clearPendingRequests makes this token stale as well. It runs each
     * time LIVE is shown and on resume while LIVE is current.
     */
    public final void refreshAccountState() {
        if (sessionService != null && sessionState != null && sessionState.loggedIn) {
            String accountKey = sessionService.accountKey();
            int token = requestSeq;
            ScreenRoute page = currentPage;
            sessionService.submitAccountAction(new PriceQuoteCallback(this, page, token, accountKey, 0), new RequestHandler2(18));
        }
    }

    /**
     * Fetches member details on the service's I/O executor, tagged with the current authEpoch.
     * Refusals for a busy account or a missing account and store are reported through the same
     * ResponseHandler.
     */
    public final void refreshMemberInfo() {
        if (sessionService != null && sessionState != null && sessionState.loggedIn) {
            SessionService service = sessionService;
            ResponseHandler callback = new ResponseHandler(this, 4);
            if (service.account != null && service.store != null) {
                // Any account operation already running blocks the fetch instead of running
                // alongside it.
                if (service.status.accountBusy) {
                    service.notifyResult(callback, false, "正在处理其他账号操作，请稍候", null);
                    return;
                }
                long generation = service.authEpoch;
                MembershipApiClient client = service.membershipClient();
                service.ioExecutor.execute(new SessionTask5(service, client, generation, callback, 5));
                return;
            }
            service.notifyResult(callback, false, "请先登录", null);
        }
    }

    public final void updateAudioRouteLabel() {
        String value;
        int childId;
        if (audioRouteLabel == null) {
            return;
        }
        if (sessionService == null) {
            audioRouteLabel.setText("音轨模式：应用服务未连接");
            return;
        }
        // The degraded suffix tells the user that the track fell back to subtitles only and will
        // recover after the session stops.
        String downgradeSuffix = sessionService.trackState.degraded ? "（已安全降级仅字幕，停场后恢复）" : "";
        int i = sessionService.trackState.modeCode();
        if (i == 1) {
            value = "VOICE_AND_SUBTITLE";
        } else if (i == 2) {
            value = "SUBTITLE_ONLY";
        } else if (i == 3) {
            value = "ORIGINAL_PASSTHROUGH";
        } else {
            throw null;
        }
        switch (value) {
            case "VOICE_AND_SUBTITLE":
                childId = 0;
                break;
            case "ORIGINAL_PASSTHROUGH":
                childId = 2;
                break;
            default:
                childId = 1;
                break;
        }
        String modeLabel;
        switch (childId) {
            case 0:
                modeLabel = "译声";
                break;
            case 2:
                modeLabel = "麦克风原声";
                break;
            default:
                modeLabel = "仅字幕（不发送声音）";
                break;
        }
        // Without developer settings, an easy-start subtitle_only flag overrides the track mode,
        // so the label shows subtitles-only whatever mode code the track reports.
        String modeLabel2 = (sessionService.hasDeveloperConfig() || !sessionService.easyStartSettings().optBoolean("subtitle_only")) ? modeLabel : "仅字幕（不发送声音）";
        // Locale.ROOT keeps formatting independent of the device locale. The prefix names the
        // external send track when externalAudio is set, and the audience track otherwise.
        audioRouteLabel.setText(String.format(Locale.ROOT, sessionService.externalAudio ? "外接送声音轨：%s%s" : "观众音轨：%s%s", modeLabel2, downgradeSuffix));
    }

    /**
     * The single place that derives widget state from the service status. It is safe to call
     * repeatedly. Every widget reference is null-checked except those in the LIVE block, which are
     * created together with statusLabel.
     */
    public final void refreshUi() {
        boolean serviceConnected = sessionService != null;
        boolean running = sessionState != null && sessionState.translating;
        boolean streaming = sessionState != null && sessionState.streaming;
        boolean accountBusy = sessionState != null && sessionState.accountBusy;
        boolean canEdit = serviceConnected && sessionState != null && sessionState.loggedIn;
        boolean loggedIn = sessionState != null && sessionState.loggedIn;
        // Track buttons on the broadcast settings page. Lines further down apply a stricter rule
        // to the subtitle-only and original buttons, and those later calls win because they run
        // after this one.
        setEnabledAlpha(canEdit && !running && !streaming && !accountBusy, voiceOnlyButton, subtitleOnlyButton, originalButton);
        String accountMessage;
        if (serviceConnected && sessionState != null) {
            accountMessage = sessionState.accountMessage;
            if (accountMessage == null || accountMessage.isEmpty()) {
                accountMessage = "尚未登录";
            }
        } else {
            accountMessage = "应用服务未连接，请稍候或重新打开应用";
        }
        // Window flag 128 is FLAG_KEEP_SCREEN_ON. It is held only while translating on LIVE and
        // cleared on every other refresh.
        if (currentPage == ScreenRoute.LIVE && running) {
            getWindow().addFlags(128);
        } else {
            getWindow().clearFlags(128);
        }
        // statusLabel is non-null only after the LIVE page is built, and this block uses the other
        // LIVE-page widgets that navigateTo creates at the same time.
        if (statusLabel != null) {
            String state = sessionState == null ? "IDLE" : sessionState.state;
            String label;
            // Maps service state strings to user text. "IDLE" and any unknown state fall to the
            // default ready text.
            switch (state) {
                case "STOPPING":
                    label = "正在停止";
                    break;
                case "ERROR":
                    label = "出了点问题，已安全停止";
                    break;
                case "RECOVERING":
                    label = "网络断了，正在尝试恢复";
                    break;
                case "LISTENING":
                    label = "翻译中";
                    break;
                case "PREPARING":
                    label = "正在准备，请稍候";
                    break;
                default:
                    label = "准备好了，点开始";
                    break;
            }
            String baseText;
            if (!running || recordingStartedAt <= 0) {
                baseText = label;
            } else {
                // Elapsed whole seconds shown as mm:ss. For example, 125 s gives " 02:05". Minutes
                // are not wrapped, so 100 minutes shows as "100:00".
                long seconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000;
                baseText = label + String.format(Locale.ROOT, " %02d:%02d", seconds / 60, seconds % 60);
            }
            String easyMode = sessionService == null ? "" : sessionService.easyStartSettings().optString("mode");
            // After a trial run that produced translated text, the idle label changes to a
            // trial-finished message.
            if (!running && "trial".equals(easyMode) && sessionState != null && !sessionState.translatedText.isEmpty()) {
                baseText = "试讲已结束，可以开播或再试";
            }
            statusLabel.setText(baseText);
            statusLabel.setTextColor(running ? -14255272 : "ERROR".equals(state) ? -5749960 : -9738401);
            if (startLiveButton != null) {
                // While a start request is pending the button keeps showing the preparing state.
                String displayState = "PREPARING";
                // Translating while the state is still IDLE is shown as LISTENING. Otherwise an
                // in-flight request keeps PREPARING, and only with no request in flight does the
                // real state show.
                if (running && "IDLE".equals(state)) {
                    displayState = "LISTENING";
                } else if (!requestInFlight) {
                    displayState = state;
                }
                startLiveButton.updateState(displayState, serviceConnected);
            }
            // While running, the button stays enabled whatever the other flags are. Otherwise it
            // needs no account work, no request in flight, and no permission start pending
            // (pendingMode 1).
            startLiveButton.setEnabled(serviceConnected && (running || (!accountBusy && !requestInFlight && pendingMode == 1)));
            pushStreamButton.setText(streaming ? "结束推流" : "开始推流");
            // Streaming controls show for the "stream" easy mode, or for a developer configuration
            // with no easy mode chosen.
            boolean streamMode = "stream".equals(easyMode) || (sessionService != null && sessionService.hasDeveloperConfig() && easyMode.isEmpty());
            pushStreamButton.setVisibility(streamMode ? 0 : 8);
            pushHintLabel.setVisibility(streamMode ? 0 : 8);
            // Pushing can end whenever streaming. It can only begin while translation is LISTENING
            // with no account work and no pending permission start.
            pushStreamButton.setEnabled(serviceConnected && (streaming || (running && "LISTENING".equals(state) && !accountBusy && pendingMode == 1)));
            pushHintLabel.setText(streaming ? "推流中" : running && "LISTENING".equals(state) ? "翻译已就绪，可以开始推流" : "先开始翻译，再开始推流");
            modeButton.setText(getModeLabel() + "  ›");
            modeButton.setEnabled(serviceConnected && !accountBusy && !running && !streaming);
            // A custom connection supplies its own targetLanguage; otherwise the easy-start
            // language is used. Both default to "en", and the name is always looked up in the
            // default provider's table.
            String targetCode = hasCustomConnection() ? getSessionConfig().optString("targetLanguage", "en") : (sessionService == null ? "en" : sessionService.easyStartSettings().optString("language", "en"));
            audienceLangButton.setText("观众听：" + ProviderCatalog.findLanguageName("qwen", targetCode) + "  ›");
            // Three cases: custom connections defer to the provider's bill, no budget shows
            // generic text, and a budget shows its maximum. For example, "50000000" micro shows
            // ¥50.
            String costText = hasCustomConnection() ? "自带连接的费用以所用服务账单为准" : budgetMicro.isEmpty() ? "开始前确认本场花费，按实际用量结算" : "本场最多扣 ¥" + formatMicroAmount(budgetMicro) + "，按实际用量结算";
            costHint.setText(costText);
            audienceLangButton.setEnabled(canEdit && !accountBusy && !running && !streaming);
            if (micStatusLabel != null) {
                micStatusLabel.setText(running ? "麦克风使用中" : "麦克风尚未开启");
            }
            boolean externalOutput = serviceConnected && sessionService.externalAudio;
            if (outputLabel != null) {
                outputLabel.setText(externalOutput ? "两台手机送声" : "本机推流或字幕");
            }
            if (outputHint != null) {
                outputHint.setText(externalOutput ? "两台手机只发送译声。停止后可修改。" : "停止翻译和直播后可修改音轨。");
            }
            // Subtitle-only and original are also locked when sending to external audio. Original
            // additionally requires a complete custom connection.
            setEnabledAlpha(canEdit && !externalOutput && !running && !streaming && !accountBusy, subtitleOnlyButton);
            setEnabledAlpha(canEdit && !externalOutput && !running && !streaming && !accountBusy && hasCustomConnection(), originalButton);
            // The camera preview area is visible only while streaming in a mode that shows
            // streaming controls.
            previewContainer.setVisibility(sessionState != null && sessionState.streaming && streamMode ? 0 : 8);
            TextView textView = chineseLabel;
            String str2 = "点开始后，这里显示中文";
            if (sessionState != null) {
                // Captions are capped at 320 code points by truncateOrDefault. An empty text shows
                // the placeholder instead.
                str2 = truncateOrDefault(sessionState.sourceText, str2);
            }
            textView.setText(str2);
            TextView textView2 = translationLabel;
            String str3 = "这里显示翻译";
            if (sessionState != null) {
                str3 = truncateOrDefault(sessionState.translatedText, str3);
            }
            textView2.setText(str3);
            updateBalanceLabels();
        }
        updateAudioRouteLabel();
        // Status text for the account card and account page. The email line is added only when
        // accountEmailDisplay is known.
        String message = loggedIn ? "已登录" + (accountEmailDisplay.isEmpty() ? "" : "\n" + accountEmailDisplay) : "登录后开始准备直播";
        if (!serviceConnected) {
            message = message + "\n应用服务正在连接，请稍候。";
        }
        if (accountStatusLabel != null) {
            accountStatusLabel.setText(message);
        }
        if (accountButton != null) {
            accountButton.setText(loggedIn ? "账号与安全" : "登录账号");
            LiveTranslatorUtils.styleButton(accountButton, !loggedIn);
        }
        if (loginFormLayout != null) {
            loginFormLayout.setVisibility(loggedIn ? 8 : 0);
        }
        if (accountMenuLayout != null) {
            accountMenuLayout.setVisibility(loggedIn ? 0 : 8);
        }
        if (accountInfoLabel != null) {
            String loadingMessage = message + (!running && !streaming ? "" : "\n停止同传和直播后可退出账号。");
            accountInfoLabel.setText(loggedIn ? loadingMessage : message + "\n" + accountMessage);
        }
        // The login form is enabled only when the service is connected, nothing is busy and the
        // user is not logged in (canEdit false), so a logged-in user cannot submit it again.
        setEnabledAlpha(serviceConnected && !accountBusy && !authBusy && !canEdit && !running && !streaming, loginAccountInput, passwordInput, loginButton);
        if (loginButton != null) {
            loginButton.setText(!accountBusy && !authBusy ? "登录" : "正在处理…");
        }
        if (logoutButton != null) {
            logoutButton.setEnabled(canEdit && !accountBusy && !authBusy && !running && !streaming);
            logoutButton.setVisibility(loggedIn ? 0 : 8);
        }
        if (signUpButton != null) {
            signUpButton.setVisibility(loggedIn ? 8 : 0);
        }
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setVisibility(loggedIn ? 8 : 0);
        }
        if (bindEmailButton != null) {
            bindEmailButton.setVisibility(loggedIn ? 0 : 8);
        }
        if (cancelAccountButton != null) {
            cancelAccountButton.setVisibility(loggedIn ? 0 : 8);
        }
        if (accountDisplayLabel != null) {
            accountDisplayLabel.setText(loggedIn ? accountDisplayName : "");
        }
        setEnabledAlpha(canEdit && !accountBusy && !authBusy, bindEmailButton, cancelAccountButton);
        // Submit buttons of the register, reset, bind and cancel flows need only a connected, idle
        // service. Login state is checked by their own flows.
        setEnabledAlpha(serviceConnected && !accountBusy && !authBusy, finishRegisterButton, resetPasswordButton, bindConfirmButton, cancelConfirmButton);
        if (finishRegisterButton != null && agreeCheckBox != null) {
            finishRegisterButton.setText((accountBusy || authBusy) ? "正在处理…" : "完成并登录");
        }
        if (resetPasswordButton != null) {
            resetPasswordButton.setText((accountBusy || authBusy) ? "正在处理…" : "重置密码");
        }
        if (bindConfirmButton != null) {
            bindConfirmButton.setText((accountBusy || authBusy) ? "正在处理…" : "绑定邮箱");
        }
        if (cancelConfirmButton != null) {
            cancelConfirmButton.setText((accountBusy || authBusy) ? "正在处理…" : "确认注销账号");
        }
        // Connection and stream-entry fields can be edited only by a logged-in user with no
        // translation, stream or account work running.
        setEnabledAlpha(canEdit && !accountBusy && !running && !streaming, regionSpinner, workspaceInput, apiKeyInput, streamUrlInput, targetLanguageSpinner, outputModeSpinner, connectionNameInput, volcResourceIdInput, volcApiKeyInput, volcAppIdInput, volcAppKeyInput, volcAccessKeyInput, saveConnectionButton, saveStreamEntryButton);
        // One hint, in priority order: login required, busy, editable, or in use. It is shared by
        // the connection and stream-entry pages, each prefixed with accountMessage.
        String str4 = !canEdit ? "请先在「我的 → 账号」登录。" : accountBusy ? "正在处理，请稍候。" : (!running && !streaming) ? "修改后点击保存。留空的密钥或直播地址保持原值。" : "正在使用连接，请停止同传和直播后修改。";
        if (connectionHintLabel != null) {
            connectionHintLabel.setText(String.format(Locale.ROOT, "%s%n%s", accountMessage, str4));
        }
        TextView textView3 = streamHintLabel;
        if (textView3 != null) {
            textView3.setText(String.format(Locale.ROOT, "%s%n%s", accountMessage, str4));
        }
        // The preview is attached only while streaming on LIVE with a surface present, and
        // detached when that stops being true.
        boolean showPreview = sessionService != null && sessionState != null && sessionState.streaming && currentPage == ScreenRoute.LIVE && previewSurface != null;
        if (showPreview && !previewShown) {
            previewShown = true;
            if (sessionService.status.streaming) {
                LiveStreamController controller = sessionService.externalOutput;
                if (controller != null) {
                    controller.attachPreview(previewSurface);
                }
            }
        } else if (!showPreview && previewShown) {
            // Cleared before detaching, so a failed detach is reported once instead of being
            // retried on every refresh.
            previewShown = false;
            if (sessionService != null) {
                LiveStreamController controller = sessionService.externalOutput;
                if (controller != null) {
                    // If detaching the preview fails while the controller is still live, a
                    // warning is raised through its UI sink.
                    if (!controller.detachPreview() && !controller.released) {
                        controller.uiSink.onError("摄像头预览未正常关闭，请检查直播状态。");
                    }
                }
            }
        }
    }

    /**
     * A start gated on runtime permissions. The request is parked in the pending* fields, and it
     * starts at once when nothing needs asking. Refusals reach the callback with
     * ACTIVE_TASK_CONFLICT (stopped or busy) or MEMBERSHIP_SESSION_REQUIRED (not logged in).
     */
    public final void requestStartSync(ServiceResultCallback callback, String sessionId, JSONObject developerConfig) {
        if (sessionService != null && sessionState != null && sessionState.loggedIn) {
            if (started && !sessionState.accountBusy && !sessionState.translating && !sessionState.streaming) {
                pendingPayload = developerConfig;
                pendingSessionTag = sessionId;
                pendingCallback = callback;
                pendingSessionId = sessionService.accountKey();
                pendingPage = currentPage;
                ArrayList<String> permissions = new ArrayList<>();
                if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    permissions.add("android.permission.RECORD_AUDIO");
                }
                // On Android 13+ (API 33) the notification permission is asked at most once. The
                // preference flag is written before the check, so it is set even when the
                // permission was already granted.
                if (Build.VERSION.SDK_INT >= 33 && !getPreferences(0).getBoolean("notificationsAsked", false)) {
                    getPreferences(0).edit().putBoolean("notificationsAsked", true).apply();
                    if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        permissions.add("android.permission.POST_NOTIFICATIONS");
                    }
                }
                // With nothing to ask, the parked payload and callback are cleared and the session
                // starts at once. The permission path finishes in onRequestPermissionsResult under
                // request code 102.
                if (permissions.isEmpty()) {
                    pendingPayload = null;
                    pendingCallback = null;
                    sessionService.startSession(callback, sessionId, developerConfig);
                } else {
                    requestPermissions(permissions.toArray(new String[0]), 102);
                }
            } else {
                callback.onResult("请回到开始页面重试", TranslationRouteUtils.failureJson("ACTIVE_TASK_CONFLICT"), false);
            }
        } else {
            callback.onResult("请先登录", TranslationRouteUtils.failureJson("MEMBERSHIP_SESSION_REQUIRED"), false);
        }
    }

    public final void requestPermissionFor(int mode) {
        if (started && currentPage == ScreenRoute.LIVE && sessionService != null && sessionState != null && sessionState.loggedIn && !sessionState.accountBusy) {
            // Only one permission-gated start can be pending. While pendingMode is not 1, further
            // calls are ignored.
            if (pendingMode == 1) {
                pendingMode = mode;
                pendingStartKey = sessionService.accountKey();
                ArrayList<String> permissions = new ArrayList<>();
                // Mode 3 (streaming) needs the camera; any other mode needs the microphone. The
                // notification permission is asked once on API 33+, as in requestStartSync.
                String permission = mode == 3 ? "android.permission.CAMERA" : "android.permission.RECORD_AUDIO";
                if (checkSelfPermission(permission) != 0) {
                    permissions.add(permission);
                }
                if (Build.VERSION.SDK_INT >= 33 && !getPreferences(0).getBoolean("notificationsAsked", false)) {
                    getPreferences(0).edit().putBoolean("notificationsAsked", true).apply();
                    if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        permissions.add("android.permission.POST_NOTIFICATIONS");
                    }
                }
                // Refreshes first so the buttons reflect the pending mode while the permission
                // dialog shows. Request code 101 resumes through startPendingMode.
                refreshUi();
                if (permissions.isEmpty()) {
                    startPendingMode();
                } else {
                    requestPermissions(permissions.toArray(new String[0]), 101);
                }
            }
        }
    }

    /**
     * Returns true only when the service is connected and the user is logged in, which also
     * guarantees that sessionState is non-null for callers. When logged out, it offers a dialog
     * leading to the account page.
     */
    public final boolean checkLoginOrPrompt() {
        if (sessionService == null) {
            showMessage("应用服务尚未连接，请稍候。");
            return false;
        } else if (sessionState != null && sessionState.loggedIn) {
            return true;
        } else {
            new AlertDialog.Builder(this).setTitle("请先登录账号").setMessage("登录后就可以开始翻译。").setPositiveButton("前往账号", new ActionDialogListener(this, 6)).setNegativeButton("取消", null).show();
            return false;
        }
    }

    /**
     * For any mode other than "external", external audio routing is switched off and the start may
     * proceed. For "external", it checks the input and output devices and returns true only when a
     * usable route is already selected or can be chosen automatically.
     */
    public final boolean prepareAudioRoute() {
        if (sessionService == null) {
            return false;
        }
        if (!"external".equals(sessionService.easyStartSettings().optString("mode"))) {
            sessionService.setExternalAudio(0, 0, false);
            return true;
        }
        // getDevices(1) returns inputs (GET_DEVICES_INPUTS) and getDevices(2) returns outputs.
        // Only devices accepted by AudioConfig's capture and playback type checks are considered.
        AudioManager audio = getSystemService(AudioManager.class);
        AudioDeviceInfo[] inputs = audio.getDevices(1);
        boolean micSelected = false;
        int callMicId = 0;
        for (AudioDeviceInfo device : inputs) {
            if (device.isSource() && AudioConfig.isCaptureType(device.getType())) {
                // Device type 15 is AudioDeviceInfo.TYPE_BUILTIN_MIC. Its id is kept as the
                // microphone to select automatically.
                if (device.getType() == 15) {
                    callMicId = device.getId();
                }
                if (device.getId() == sessionService.inputDeviceId) {
                    micSelected = true;
                }
            }
        }
        AudioDeviceInfo[] outputs = audio.getDevices(2);
        int externalSpeakerId = 0;
        boolean speakerSelected = false;
        int usbCount = 0;
        // externalSpeakerId keeps the id of the last matching output, and usbCount counts all of
        // them, so the auto-choice below is only trusted when exactly one exists.
        for (AudioDeviceInfo device2 : outputs) {
            if (device2.isSink() && AudioConfig.isPlaybackType(device2.getType())) {
                externalSpeakerId = device2.getId();
                usbCount++;
                if (device2.getId() == sessionService.outputDeviceId) {
                    speakerSelected = true;
                }
            }
        }
        // No playback output means no cable, so a banner with a wiring-help action is shown. A
        // route already set to external with both saved device ids still present is accepted as
        // is.
        if (usbCount == 0) {
            showAction("没检测到音频线，请插好后再试", -4959457, "查看接法", new NavigationTask(this, 1));
            return false;
        } else if (sessionService.externalAudio && micSelected && speakerSelected) {
            return true;
        } else {
            // With a built-in microphone and exactly one output, for example mic id 7 and output
            // id 42, the route is set to (7, 42, true) and the start proceeds.
            if (callMicId != 0 && usbCount == 1) {
                sessionService.setExternalAudio(callMicId, externalSpeakerId, true);
                return true;
            }
            // Any other combination, such as several outputs, opens the setup sheet and aborts
            // this start; the user retries after choosing.
            showExternalAudioSetup();
            return false;
        }
    }

    /**
     * Edits the easy-start settings object in place, then validates and persists them only when
     * the service allows account changes. It returns true only after saveKnowledge succeeds, and
     * it does nothing when logged out or disconnected.
     */
    public final boolean updateSessionSetting(Object value, String key) {
        boolean saved = false;
        if (sessionService != null && sessionState != null && sessionState.loggedIn) {
            JSONObject settings = sessionService.easyStartSettings();
            try {
                if (value == null) {
                    settings.remove(key);
                } else {
                    settings.put(key, value);
                }
                // Choosing a mode also rewrites subtitle_only: true only for "trial", false for
                // "external" or "stream".
                if ("mode".equals(key)) {
                    settings.put("subtitle_only", "trial".equals(value));
                }
            } catch (Exception e) {
                // A JSONException from put, for example a non-finite number, returns false without
                // showing a message or refreshing.
                return saved;
            }
            SessionService service = sessionService;
            // Before saving, the stored settings are read again for this account; a read failure
            // jumps to the catch, and nothing is saved.
            if (service.canChangeAccount() && service.account != null && service.store != null) {
                try {
                    service.store.loadKnowledge(service.account.getString("account_id"), "easystart");
                    JSONObject validated = new JSONObject();
                    // Only these seven keys are copied, so any other key placed in the settings
                    // never reaches the store. The loop bound 7 equals the array length.
                    String[] keys = {"language", "mode", "budget_micro", "voice", "developer_options", "route_id", "subtitle_only"};
                    for (int i = 0; i < 7; i++) {
                        String copyKey = keys[i];
                        if (settings.has(copyKey)) {
                            validated.put(copyKey, settings.get(copyKey));
                        }
                    }
                    // Rejects a language that is not a string or not supported by the default
                    // provider, a mode other than trial, external or stream, and a budget that is
                    // neither JSON null nor a positive integer string of at most 30 digits. For
                    // example, "50000000" passes, while "0" and "050" fail.
                    if ((validated.has("language") && (!(validated.opt("language") instanceof String) || !ProviderCatalog.supportsTargetLanguage("qwen", validated.optString("language"))))
                            || (validated.has("mode") && !validated.optString("mode").matches("trial|external|stream"))
                            || (validated.has("budget_micro") && !validated.isNull("budget_micro") && (!(validated.opt("budget_micro") instanceof String) || !validated.optString("budget_micro").matches("[1-9][0-9]{0,29}")))) {
                        throw new IllegalArgumentException();
                    }
                    String[] strings = {"voice", "route_id"};
                    for (int i2 = 0; i2 < 2; i2++) {
                        String key2 = strings[i2];
                        // voice and route_id, when present, must be strings of at most 160 chars.
                        if (validated.has(key2) && (!(validated.opt(key2) instanceof String) || validated.optString(key2).length() > 160)) {
                            throw new IllegalArgumentException();
                        }
                    }
                    String[] booleanKeys = {"developer_options", "subtitle_only"};
                    for (int i3 = 0; i3 < 2; i3++) {
                        String key3 = booleanKeys[i3];
                        if (validated.has(key3) && !(validated.opt(key3) instanceof Boolean)) {
                            throw new IllegalArgumentException();
                        }
                    }
                    // After saving, the trial quote id and armed flag are reset, so a trial must
                    // be quoted again with the new settings.
                    service.store.saveKnowledge(service.account.getString("account_id"), "easystart", validated);
                    service.trialQuoteId = "";
                    service.trialArmed = false;
                    service.status.accountMessage = "开播设置已保存";
                    service.publishStatus();
                    saved = true;
                } catch (Exception saveError) {
                    service.status.accountMessage = "开播设置未保存，请检查填写内容或联系客服";
                    service.publishStatus();
                }
            }
            // A saved change can alter the budget or pricing, so the cached budgetMicro and
            // priceTable are dropped.
            if (saved) {
                budgetMicro = "";
                priceTable = null;
            }
            // Every path that did not save, whether from validation, the store, or
            // canChangeAccount() being false, shows this same message.
            if (!saved) {
                showMessage("请先停止翻译和直播，再修改设置。");
            }
            refreshUi();
        }
        return saved;
    }

    /**
     * fillViewport lets short pages fill the screen height. clipToPadding false lets content
     * scroll into the padding area.
     */
    public final ScrollView wrapScrollable(LinearLayout content) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return scrollView;
    }

    /**
     * Ignored while translating, streaming or busy. The mode strings recognized here are
     * "SUBTITLES" and "ORIGINAL"; any other value is stored as voice.
     */
    public final void switchOutputMode(String mode) {
        if (sessionService != null && sessionState != null && !sessionState.translating && !sessionState.streaming && !sessionState.accountBusy) {
            if ("ORIGINAL".equals(mode) && !hasCustomConnection()) {
                showMessage("原声直通需要已配置的直播连接。");
                return;
            }
            // subtitle_only becomes true only for "SUBTITLES", so both "ORIGINAL" and voice modes
            // store false.
            updateSessionSetting("SUBTITLES".equals(mode), "subtitle_only");
            // Only developer configurations also set the service track mode directly. Easy-start
            // users get just the stored flag.
            if (sessionService.hasDeveloperConfig()) {
                sessionService.setTrackMode(mode);
            }
            updateAudioRouteLabel();
        }
    }

    /**
     * Builds a standard page with a header row: a 48×56dp back icon button, with a spoken "back"
     * description, and a bold title marked as an accessibility heading that takes the remaining
     * width.
     */
    public final LinearLayout newTitledPage(String title) {
        LinearLayout view = newPageLayout();
        NavigationTask back = new NavigationTask(this, 0);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(16);
        Button backButton = LiveTranslatorUtils.createTextButton(this, "", new ClickHandler2(3, back));
        backButton.setContentDescription("返回");
        backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        header.addView(backButton, new LinearLayout.LayoutParams(LiveTranslatorUtils.dp(this, 48), LiveTranslatorUtils.dp(this, 56)));
        TextView titleView = LiveTranslatorUtils.createTextView(this, title, 22, -14409185);
        titleView.setTypeface(Typeface.DEFAULT, 1);
        titleView.setAccessibilityHeading(true);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        addWithTopMargin(view, header, 0);
        return view;
    }

    /**
     * Central page switch. It resolves the route, tears down the page being left, builds the
     * target page on first visit, shows only that page, and finally runs page-specific refreshes
     * and refreshUi. Navigating to the page already shown skips the teardown but still refreshes
     * everything.
     */
    public final void navigateTo(ScreenRoute route) {
        View page;
        ScreenRoute resolvedRoute = route;
        // Developer-only pages fall back to the advanced settings page.
        if (sessionService != null && sessionState != null && sessionState.loggedIn && !sessionService.hasDeveloperConfig() && (route == ScreenRoute.CONNECTION || route == ScreenRoute.CONNECTION_EDIT || route == ScreenRoute.VOICE_PREVIEW)) {
            resolvedRoute = ScreenRoute.ADVANCED;
        }
        // A real page change invalidates pending start requests (via requestSeq), closes dialogs
        // and clears banners. For example, onStart calling navigateTo(currentPage) keeps them.
        if (currentPage != resolvedRoute) {
            clearPendingRequests();
            if (messageContainer != null) {
                messageContainer.removeAllViews();
            }
        }
        // Each controller of the page being left gets its own teardown, but only when it exists
        // and the page is actually changing.
        if (currentPage != resolvedRoute && currentPage == ScreenRoute.RECHARGE && rechargeController != null) {
            rechargeController.destroy();
        }
        if (currentPage != resolvedRoute && currentPage == ScreenRoute.PRODUCT && productController != null) {
            productController.closeAll();
        }
        if (currentPage != resolvedRoute && currentPage == ScreenRoute.VOICE_PREVIEW && voicePreviewController != null) {
            voicePreviewController.resetVoice();
        }
        if (currentPage != resolvedRoute && currentPage == ScreenRoute.HOSTED && hostedController != null) {
            hostedController.goBack();
        }
        if (currentPage != resolvedRoute && currentPage == ScreenRoute.MEMBER_TOOLS && memberToolsController != null) {
            memberToolsController.completePending();
        }
        // Clears credentials when leaving ACCOUNT for any other page, or when leaving the account
        // family (ACCOUNT, REGISTER, RESET, BIND, CANCEL) for a page outside it. So ACCOUNT to
        // REGISTER clears them, but REGISTER to RESET does not.
        if ((currentPage == ScreenRoute.ACCOUNT && resolvedRoute != ScreenRoute.ACCOUNT) || ((currentPage == ScreenRoute.ACCOUNT || currentPage == ScreenRoute.REGISTER || currentPage == ScreenRoute.RESET || currentPage == ScreenRoute.BIND || currentPage == ScreenRoute.CANCEL) && resolvedRoute != ScreenRoute.ACCOUNT && resolvedRoute != ScreenRoute.REGISTER && resolvedRoute != ScreenRoute.RESET && resolvedRoute != ScreenRoute.BIND && resolvedRoute != ScreenRoute.CANCEL)) {
            clearFormFields(false);
        }
        // A permission-gated start belongs to LIVE, so leaving LIVE abandons it.
        if (resolvedRoute != ScreenRoute.LIVE) {
            pendingMode = 1;
        }
        hideKeyboard();
        // The edit page is filled from the connection chosen for editing (or left blank for a new
        // one), so arriving from another page builds it afresh.
        if (resolvedRoute == ScreenRoute.CONNECTION_EDIT && currentPage != resolvedRoute && pageViews.containsKey(resolvedRoute)) {
            contentFrame.removeView(pageViews.remove(resolvedRoute));
        }
        currentPage = resolvedRoute;
        // Window flag 8192 is FLAG_SECURE. It blocks screenshots and screen recording on every
        // page except LIVE, which stays capturable.
        if (currentPage == ScreenRoute.LIVE) {
            getWindow().clearFlags(8192);
        } else {
            getWindow().addFlags(8192);
        }
        // Pages are built lazily on first visit. Widget fields such as balanceLabel or loginButton
        // are assigned here, which is why other methods null-check them.
        if (!pageViews.containsKey(currentPage)) {
            switch (currentPage) {
                case LIVE: {
                    LinearLayout newVerticalLayout = newVerticalLayout();
                    page = newVerticalLayout;
                    LinearLayout contentColumn = newPageLayout();
                    addSectionTitle(contentColumn, "一苇", 28);
                    balanceLabel = LiveTranslatorUtils.createTextView(this, "登录后查看余额", 24, -14409185);
                    Typeface typeface = Typeface.DEFAULT;
                    balanceLabel.setTypeface(typeface, 1);
                    addWithTopMargin(contentColumn, balanceLabel, 8);
                    feeLabel = LiveTranslatorUtils.createTextView(this, "", 14, -9738401);
                    addWithTopMargin(contentColumn, feeLabel, 4);
                    topUpButton = LiveTranslatorUtils.createTextButton(this, "充值", new MainActivityClickListener(this, 16));
                    addWithTopMargin(contentColumn, topUpButton, 0);
                    Button modeSelect = LiveTranslatorUtils.createIconButton(this, R.drawable.ic_devices, "选择开播方式", "", new MainActivityClickListener(this, 17));
                    modeSelect.setMinHeight(LiveTranslatorUtils.dp(this, 48));
                    modeButton = modeSelect;
                    addWithTopMargin(contentColumn, modeSelect, 16);
                    Button languageSelect = LiveTranslatorUtils.createIconButton(this, R.drawable.ic_globe, "观众听：英语", "", new MainActivityClickListener(this, 18));
                    languageSelect.setMinHeight(LiveTranslatorUtils.dp(this, 48));
                    audienceLangButton = languageSelect;
                    addWithTopMargin(contentColumn, languageSelect, 8);
                    statusLabel = LiveTranslatorUtils.createTextView(this, "准备好了，点开始", 16, -9738401);
                    // Live region 1 is polite, so screen readers announce status text changes
                    // without interrupting.
                    statusLabel.setAccessibilityLiveRegion(1);
                    addWithTopMargin(contentColumn, statusLabel, 20);
                    MainActivityClickListener startListener = new MainActivityClickListener(this, 19);
                    // The start button's state starts empty and is then set through
                    // updateState("IDLE", true). setSaveEnabled(false) keeps the system from
                    // restoring stale button state.
                    TranslateButton translateButton = new TranslateButton(this, null);
                    translateButton.state = "";
                    translateButton.setAllCaps(false);
                    translateButton.setTextSize(24.0f);
                    translateButton.setTypeface(typeface, 1);
                    translateButton.setTextColor(-1);
                    translateButton.setGravity(17);
                    translateButton.setPadding(LiveTranslatorUtils.dp(this, 12), LiveTranslatorUtils.dp(this, 12), LiveTranslatorUtils.dp(this, 12), LiveTranslatorUtils.dp(this, 12));
                    translateButton.setSaveEnabled(false);
                    translateButton.setElevation(LiveTranslatorUtils.dp(this, 8));
                    translateButton.updateState("IDLE", true);
                    translateButton.setOnClickListener(startListener);
                    startLiveButton = translateButton;
                    LinearLayout buttonColumn = newVerticalLayout();
                    buttonColumn.setGravity(17);
                    buttonColumn.addView(startLiveButton, new LinearLayout.LayoutParams(dp(168), dp(168)));
                    addWithTopMargin(contentColumn, buttonColumn, 16);
                    costHint = LiveTranslatorUtils.createTextView(this, "开始前确认本场花费，按实际用量结算", 14, -9738401);
                    costHint.setGravity(17);
                    addWithTopMargin(contentColumn, costHint, 16);
                    chineseLabel = LiveTranslatorUtils.createTextView(this, "点开始后，这里显示中文", 18, -14409185);
                    translationLabel = LiveTranslatorUtils.createTextView(this, "这里显示翻译", 30, -14409185);
                    LinearLayout captionCard = LiveTranslatorUtils.createCardLayout(this);
                    GradientDrawable cardBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-14343393, -12962255});
                    cardBackground.setCornerRadius(LiveTranslatorUtils.dp(this, 20));
                    captionCard.setBackground(cardBackground);
                    chineseLabel.setTextColor(-1316897);
                    chineseLabel.setTextSize(18.0f);
                    translationLabel.setTextColor(-1);
                    translationLabel.setTextSize(30.0f);
                    captionCard.addView(chineseLabel, new LinearLayout.LayoutParams(-1, -2));
                    LinearLayout.LayoutParams translationParams = new LinearLayout.LayoutParams(-1, -2);
                    translationParams.topMargin = LiveTranslatorUtils.dp(this, 12);
                    captionCard.addView(translationLabel, translationParams);
                    addWithTopMargin(contentColumn, captionCard, 24);
                    pushHintLabel = LiveTranslatorUtils.createTextView(this, "先开始翻译，再开始推流", 16, -9738401);
                    addWithTopMargin(contentColumn, pushHintLabel, 16);
                    pushStreamButton = LiveTranslatorUtils.createButton(this, "开始推流", false, new MainActivityClickListener(this, 20));
                    addWithTopMargin(contentColumn, pushStreamButton, 8);
                    previewContainer = new FrameLayout(this);
                    previewSurface = new SurfaceView(this);
                    previewSurface.setContentDescription("直播摄像头预览");
                    // The preview surface is fixed at 240dp high. Its container stays hidden until
                    // refreshUi sees a stream running.
                    previewContainer.addView(previewSurface, new FrameLayout.LayoutParams(-1, dp(240)));
                    previewContainer.setVisibility(8);
                    addWithTopMargin(contentColumn, previewContainer, 8);
                    newVerticalLayout.addView(wrapScrollable(contentColumn), new LinearLayout.LayoutParams(-1, -1));
                    break;
                }
                case ACCOUNT: {
                    LinearLayout contentColumn3 = newTitledPage("账号");
                    accountInfoLabel = LiveTranslatorUtils.createTextView(this, "正在读取账号…", 18, -14409185);
                    addWithTopMargin(contentColumn3, accountInfoLabel, 0);
                    loginFormLayout = newVerticalLayout();
                    addWithTopMargin(contentColumn3, loginFormLayout, 0);
                    loginAccountInput = addInputField(254, loginFormLayout, "手机号或邮箱", "输入已有账号", false);
                    // Input type 33 is text with the email-address variation, since the field
                    // accepts a phone number or an email.
                    loginAccountInput.setInputType(33);
                    passwordInput = addInputField(1024, loginFormLayout, "密码", "输入账号密码", true);
                    loginButton = LiveTranslatorUtils.createButton(this, "登录", true, new MainActivityClickListener(this, 23));
                    addWithTopMargin(loginFormLayout, loginButton, 20);
                    signUpButton = LiveTranslatorUtils.createButton(this, "注册新账号", false, new MainActivityClickListener(this, 24));
                    forgotPasswordButton = LiveTranslatorUtils.createButton(this, "忘记密码", false, new MainActivityClickListener(this, 25));
                    addWithTopMargin(loginFormLayout, buttonRow(signUpButton, forgotPasswordButton), 8);
                    addWithTopMargin(loginFormLayout, LiveTranslatorUtils.createTextView(this, "切到后台会暂留本页输入；提交登录或离开本页会清除密码。", 16, -9738401), 12);
                    accountMenuLayout = newVerticalLayout();
                    addWithTopMargin(contentColumn3, accountMenuLayout, 12);
                    addWithTopMargin(accountMenuLayout, LiveTranslatorUtils.createButton(this, "返回翻译", true, new MainActivityClickListener(this, 26)), 0);
                    addSectionTitle(accountMenuLayout, "账号服务", 20);
                    addWithTopMargin(accountMenuLayout, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_chevron, "会员与订单", "套餐、开通记录与客服", new MainActivityClickListener(this, 27)), 8);
                    addWithTopMargin(accountMenuLayout, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_chevron, "余额与充值", "充值、消费记录与结算", new MainActivityClickListener(this, 28)), 4);
                    LinearLayout safetyPanel = newVerticalLayout();
                    accountDisplayLabel = LiveTranslatorUtils.createTextView(this, "", 16, -9738401);
                    addWithTopMargin(safetyPanel, accountDisplayLabel, 8);
                    bindEmailButton = LiveTranslatorUtils.createButton(this, "绑定邮箱", false, new MainActivityClickListener(this, 29));
                    addWithTopMargin(safetyPanel, bindEmailButton, 8);
                    logoutButton = LiveTranslatorUtils.createButton(this, "退出账号", false, new ActionClickListener(this, 0));
                    addWithTopMargin(safetyPanel, logoutButton, 8);
                    cancelAccountButton = LiveTranslatorUtils.createButton(this, "注销账号", false, new ActionClickListener(this, 1));
                    addWithTopMargin(safetyPanel, cancelAccountButton, 8);
                    addCollapsibleSection(accountMenuLayout, "账号安全", safetyPanel);
                    // Member details are fetched as soon as the account page is first built for a
                    // logged-in user.
                    if (sessionService != null && sessionState != null && sessionState.loggedIn) {
                        refreshMemberInfo();
                    }
                    page = wrapScrollable(contentColumn3);
                    break;
                }
                case CONNECTION: {
                    LinearLayout contentColumn9 = newTitledPage("同传连接");
                    connectionHintLabel = LiveTranslatorUtils.createTextView(this, "仅登录后可编辑。", 18, -14409185);
                    addWithTopMargin(contentColumn9, connectionHintLabel, 0);
                    connectionListLayout = newVerticalLayout();
                    addWithTopMargin(contentColumn9, connectionListLayout, 8);
                    addWithTopMargin(contentColumn9, LiveTranslatorUtils.createButton(this, "新增连接", true, new ActionClickListener(this, 16)), 16);
                    addWithTopMargin(contentColumn9, LiveTranslatorUtils.createTextView(this, "连接按账号加密保存；运行中不可切换。「检查」会真实连接厂商服务。", 16, -9738401), 12);
                    page = wrapScrollable(contentColumn9);
                    break;
                }
                case LIVE_ENTRY: {
                    LinearLayout entryColumn = newTitledPage("直播入口");
                    streamHintLabel = LiveTranslatorUtils.createTextView(this, "仅登录后可编辑。", 18, -14409185);
                    addWithTopMargin(entryColumn, streamHintLabel, 0);
                    // The hint says a stream address is already saved when the session config has
                    // a non-empty streamUrl. The field itself stays empty, so the secret key is
                    // never shown.
                    streamUrlInput = addInputField(2048, entryColumn, "完整直播地址（RTMP / RTMPS）", getSessionConfig().optString("streamUrl", "").isEmpty() ? "粘贴包含直播密钥的完整地址" : "已保存；留空保持不变", true);
                    addWithTopMargin(entryColumn, LiveTranslatorUtils.createTextView(this, "请从直播平台取得完整推流地址与推流密钥后粘贴到这里（TikTok 为例：LIVE 设置 → 推流工具 → Server URL + Stream Key）。地址中必须包含直播密钥；保存后不会开始直播。", 18, -9738401), 16);
                    saveStreamEntryButton = LiveTranslatorUtils.createButton(this, "保存直播入口", true, new ActionClickListener(this, 9));
                    addWithTopMargin(entryColumn, saveStreamEntryButton, 20);
                    page = wrapScrollable(entryColumn);
                    break;
                }
                case PRODUCT: {
                    SessionService productSession = sessionService;
                    if (productSession == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        productController = new ProductKnowledgeUi(this, productSession, new ActivityHolder(this));
                        page = productController.container;
                        break;
                    }
                }
                case CHAT: {
                    SessionService service2 = sessionService;
                    if (service2 == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        chatController = new LiveCommentPanel(this, service2);
                        page = chatController.root;
                        break;
                    }
                }
                case REGISTER: {
                    LinearLayout contentColumn4 = newTitledPage("注册新账号");
                    // The phone field allows 11 characters with the phone input type (3). The SMS
                    // code field allows 6 digits with the number type (2).
                    phoneInput = addInputField(11, contentColumn4, "手机号", "输入 11 位手机号", false);
                    phoneInput.setInputType(3);
                    smsCodeInput = addInputField(6, contentColumn4, "短信验证码", "输入 6 位验证码", false);
                    smsCodeInput.setInputType(2);
                    sendRegisterCodeButton = LiveTranslatorUtils.createButton(this, "获取验证码", false, new ActionClickListener(this, 5));
                    addWithTopMargin(contentColumn4, sendRegisterCodeButton, 8);
                    newPasswordInput = addInputField(64, contentColumn4, "设置密码", "8–64 位，需包含字母和数字", true);
                    agreeCheckBox = new CheckBox(this);
                    agreeCheckBox.setText("我已阅读并同意《用户协议》与《隐私政策》");
                    agreeCheckBox.setTextSize(16.0f);
                    agreeCheckBox.setTextColor(-9738401);
                    agreeCheckBox.setSaveEnabled(false);
                    agreeCheckBox.setMinHeight(dp(48));
                    addWithTopMargin(contentColumn4, agreeCheckBox, 16);
                    userAgreementButton = LiveTranslatorUtils.createButton(this, "查看《用户协议》", false, new ActionClickListener(this, 6));
                    // Both agreement buttons start disabled.
                    userAgreementButton.setEnabled(false);
                    addWithTopMargin(contentColumn4, userAgreementButton, 8);
                    privacyButton = LiveTranslatorUtils.createButton(this, "查看《隐私政策》", false, new ActionClickListener(this, 7));
                    privacyButton.setEnabled(false);
                    addWithTopMargin(contentColumn4, privacyButton, 8);
                    finishRegisterButton = LiveTranslatorUtils.createButton(this, "完成并登录", true, new ActionClickListener(this, 8));
                    addWithTopMargin(contentColumn4, finishRegisterButton, 20);
                    addWithTopMargin(contentColumn4, LiveTranslatorUtils.createTextView(this, "注册完成后自动登录，密码不会保存在页面草稿中。", 16, -9738401), 12);
                    // Checks the membership server address while the register page is built.
                    checkServerUrl();
                    page = wrapScrollable(contentColumn4);
                    break;
                }
                case RESET: {
                    LinearLayout contentColumn5 = newTitledPage("找回密码");
                    resetPhoneInput = addInputField(254, contentColumn5, "手机号或邮箱", "输入注册手机号或已验证邮箱", false);
                    resetPhoneInput.setInputType(33);
                    resetCodeInput = addInputField(6, contentColumn5, "验证码", "输入 6 位验证码", false);
                    resetCodeInput.setInputType(2);
                    resetSendCodeButton = LiveTranslatorUtils.createButton(this, "获取验证码", false, new ActionClickListener(this, 3));
                    addWithTopMargin(contentColumn5, resetSendCodeButton, 8);
                    resetNewPasswordInput = addInputField(64, contentColumn5, "新密码", "8–64 位，需包含字母和数字", true);
                    resetPasswordButton = LiveTranslatorUtils.createButton(this, "重置密码", true, new ActionClickListener(this, 4));
                    addWithTopMargin(contentColumn5, resetPasswordButton, 20);
                    addWithTopMargin(contentColumn5, LiveTranslatorUtils.createTextView(this, "重置成功后，其他设备的登录将失效，请使用新密码登录。", 16, -9738401), 12);
                    page = wrapScrollable(contentColumn5);
                    break;
                }
                case BIND: {
                    LinearLayout contentColumn6 = newTitledPage("绑定邮箱");
                    bindEmailInput = addInputField(254, contentColumn6, "邮箱地址", "输入要绑定的邮箱", false);
                    bindEmailInput.setInputType(33);
                    bindEmailCodeInput = addInputField(6, contentColumn6, "邮箱验证码", "输入 6 位验证码", false);
                    bindEmailCodeInput.setInputType(2);
                    bindSendCodeButton = LiveTranslatorUtils.createButton(this, "获取验证码", false, new MainActivityClickListener(this, 21));
                    addWithTopMargin(contentColumn6, bindSendCodeButton, 8);
                    bindPasswordInput = addInputField(1024, contentColumn6, "当前密码", "输入当前账号密码", true);
                    bindConfirmButton = LiveTranslatorUtils.createButton(this, "绑定邮箱", true, new MainActivityClickListener(this, 22));
                    addWithTopMargin(contentColumn6, bindConfirmButton, 20);
                    addWithTopMargin(contentColumn6, LiveTranslatorUtils.createTextView(this, "绑定成功后会撤销其他设备的登录，请重新验证本机会话。", 16, -9738401), 12);
                    page = wrapScrollable(contentColumn6);
                    break;
                }
                case CANCEL: {
                    LinearLayout contentColumn7 = newTitledPage("注销账号");
                    cancelPasswordInput = addInputField(1024, contentColumn7, "当前密码", "输入当前账号密码", true);
                    addLabel(contentColumn7, "验证码发送渠道");
                    // Channel positions: 0 is SMS to the bound phone, 1 is email to the verified
                    // address.
                    cancelChannelSpinner = newModeSpinner(new String[]{"短信（绑定手机号）", "邮件（已验证邮箱）"});
                    cancelChannelSpinner.setContentDescription("验证码发送渠道");
                    addWithTopMargin(contentColumn7, cancelChannelSpinner, 0);
                    cancelCodeInput = addInputField(6, contentColumn7, "验证码", "输入 6 位验证码", false);
                    cancelCodeInput.setInputType(2);
                    cancelSendCodeButton = LiveTranslatorUtils.createButton(this, "获取验证码", false, new MainActivityClickListener(this, 5));
                    addWithTopMargin(contentColumn7, cancelSendCodeButton, 8);
                    cancelConfirmCheckBox = new CheckBox(this);
                    cancelConfirmCheckBox.setText("我确认注销该账号：登录身份将被清除，会员权益与余额可能无法恢复");
                    cancelConfirmCheckBox.setTextSize(16.0f);
                    cancelConfirmCheckBox.setTextColor(-9738401);
                    cancelConfirmCheckBox.setSaveEnabled(false);
                    addWithTopMargin(contentColumn7, cancelConfirmCheckBox, 16);
                    cancelConfirmButton = LiveTranslatorUtils.createButton(this, "确认注销账号", false, new MainActivityClickListener(this, 6));
                    addWithTopMargin(contentColumn7, cancelConfirmButton, 20);
                    addWithTopMargin(contentColumn7, LiveTranslatorUtils.createTextView(this, "注销需要密码与专用验证码；有效会员、退款或未结算订单时会被拒绝。", 16, -9738401), 12);
                    page = wrapScrollable(contentColumn7);
                    break;
                }
                case CONNECTION_EDIT: {
                    LinearLayout contentColumn10 = newTitledPage(editingConnectionId == null ? "新增连接" : "编辑连接");
                    connectionNameInput = addInputField(60, contentColumn10, "连接名称", "1–60 字，区分不同连接", false);
                    addLabel(contentColumn10, "翻译服务");
                    providerSpinner = newModeSpinner(new String[]{"千问（阿里云百炼实时同传）", "豆包（火山 Seed LiveInterpret）"});
                    providerSpinner.setContentDescription("翻译服务");
                    // A saved connection's provider cannot be changed; only a new connection can
                    // choose one.
                    providerSpinner.setEnabled(editingConnectionId == null);
                    addWithTopMargin(contentColumn10, providerSpinner, 0);
                    qwenConfigLayout = newVerticalLayout();
                    regionSpinner = newModeSpinner(new String[]{"北京", "新加坡"});
                    regionSpinner.setContentDescription("千问区域");
                    qwenConfigLayout.addView(regionSpinner);
                    workspaceInput = addInputField(128, qwenConfigLayout, "业务空间（workspace）", "输入千问业务空间 ID", false);
                    apiKeyInput = addInputField(4096, qwenConfigLayout, "API Key", "输入 API Key", true);
                    addWithTopMargin(contentColumn10, qwenConfigLayout, 8);
                    volcConfigLayout = newVerticalLayout();
                    volcResourceIdInput = addInputField(256, volcConfigLayout, "资源标识（resourceId）", "默认 volc.service_type.10053", false);
                    volcApiKeyInput = addInputField(256, volcConfigLayout, "API Key", "API Key 与应用凭据组合二选一", true);
                    volcAppIdInput = addInputField(256, volcConfigLayout, "App ID", "应用凭据组合之一", false);
                    volcAppKeyInput = addInputField(256, volcConfigLayout, "App Key", "应用凭据组合之一", true);
                    volcAccessKeyInput = addInputField(256, volcConfigLayout, "Access Key", "应用凭据组合必填", true);
                    addWithTopMargin(contentColumn10, volcConfigLayout, 8);
                    addWithTopMargin(contentColumn10, LiveTranslatorUtils.createTextView(this, "千问：在阿里云百炼控制台获取业务空间（workspace）与 API Key。豆包：在火山引擎控制台获取资源标识（resourceId）；API Key 与应用凭据组合二选一。", 14, -9738401), 8);
                    addLabel(contentColumn10, "目标语言");
                    targetLangContainer = newVerticalLayout();
                    addWithTopMargin(contentColumn10, targetLangContainer, 0);
                    addLabel(contentColumn10, "字幕与译声");
                    outputModeSpinner = newModeSpinner(new String[]{"译声+字幕（观众听到译声）", "仅字幕（直播保持静音）"});
                    outputModeSpinner.setContentDescription("字幕与译声模式");
                    addWithTopMargin(contentColumn10, outputModeSpinner, 0);
                    addWithTopMargin(contentColumn10, LiveTranslatorUtils.createTextView(this, "豆包 ttsVoice 暂存默认值，试听与独立发声未开放。", 16, -9738401), 12);
                    saveConnectionButton = LiveTranslatorUtils.createButton(this, "保存连接", true, new ActionClickListener(this, 2));
                    addWithTopMargin(contentColumn10, saveConnectionButton, 20);
                    // The provider listener is attached before the saved values are loaded below.
                    providerSpinner.setOnItemSelectedListener(new ItemSelectListener(2, this));
                    if (sessionService != null) {
                        if (editingConnectionId != null) {
                            JSONArray savedConnections = sessionService.connections();
                            int i2 = 0;
                            // Linear search for the saved connection whose id matches
                            // editingConnectionId. Entries that are not objects are skipped, and
                            // the loop stops at the first match.
                            while (i2 < savedConnections.length()) {
                                JSONObject saved = savedConnections.optJSONObject(i2);
                                if (saved == null || !editingConnectionId.equals(saved.optString("id", ""))) {
                                    i2++;
                                    continue;
                                }
                                connectionNameInput.setText(saved.optString("name", ""));
                                String provider = saved.optString("provider", "qwen");
                                providerSpinner.setSelection("volcengine".equals(provider) ? 1 : 0);
                                JSONObject config = saved.optJSONObject("config");
                                if (config != null) {
                                    if ("qwen".equals(provider)) {
                                        // Region position 1 is chosen only for "ap-southeast-1";
                                        // any other value selects position 0, in the same order as
                                        // REGION_IDS.
                                        regionSpinner.setSelection("ap-southeast-1".equals(config.optString("region")) ? 1 : 0);
                                        workspaceInput.setText(config.optString("workspaceId", ""));
                                        // Saved secrets only drive the hint; the fields themselves
                                        // stay empty.
                                        resetSecretInput(apiKeyInput, config.optString("apiKey", ""));
                                    } else {
                                        volcResourceIdInput.setText(config.optString("resourceId", ""));
                                        resetSecretInput(volcApiKeyInput, config.optString("apiKey", ""));
                                        resetSecretInput(volcAppIdInput, config.optString("appId", ""));
                                        resetSecretInput(volcAppKeyInput, config.optString("appKey", ""));
                                        resetSecretInput(volcAccessKeyInput, config.optString("accessKey", ""));
                                    }
                                }
                                // The draft language and output mode come from the saved
                                // connection and feed refreshTargetLanguage, which builds the
                                // language spinner.
                                draftTargetLanguage = saved.optString("targetLanguage", "en");
                                draftOutputMode = saved.optString("outputMode", "voice");
                                break;
                            }
                            // Runs for both new and edited connections, but only when the service
                            // is connected; otherwise the language spinner is not built.
                            refreshTargetLanguage();
                        } else {
                            refreshTargetLanguage();
                        }
                    }
                    page = wrapScrollable(contentColumn10);
                    break;
                }
                case HOSTED: {
                    SessionService service = sessionService;
                    if (service == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        hostedController = new BillingPanel(this, service, new ActivityHolder(this));
                        page = hostedController.container;
                        break;
                    }
                }
                case MEMBER_TOOLS: {
                    SessionService service3 = sessionService;
                    if (service3 == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        memberToolsController = new SupportPanel(this, service3, new ActivityHolder(this));
                        page = memberToolsController.contentFrame;
                        break;
                    }
                }
                case VOICE_PREVIEW: {
                    SessionService service4 = sessionService;
                    if (service4 == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        voicePreviewController = new VoicePreviewPanel(this, service4);
                        page = voicePreviewController.scrollView;
                        break;
                    }
                }
                case ADVANCED: {
                    LinearLayout contentColumn8 = newTitledPage("高级设置");
                    Switch developerSwitch = new Switch(this);
                    developerSwitch.setText("开发者选项");
                    developerSwitch.setTextSize(18.0f);
                    developerSwitch.setMinHeight(dp(56));
                    // The switch reflects whether a developer configuration exists and is locked
                    // while any translation, stream or account work runs.
                    developerSwitch.setChecked(sessionService != null && sessionService.hasDeveloperConfig());
                    developerSwitch.setEnabled(sessionState == null || (!sessionState.accountBusy && !sessionState.translating && !sessionState.streaming));
                    developerSwitch.setSaveEnabled(false);
                    addWithTopMargin(contentColumn8, developerSwitch, 16);
                    LinearLayout developerOptionsLayout = newVerticalLayout();
                    // The developer section starts visible only when the switch is on; the
                    // listener gets the layout so it can toggle it.
                    developerOptionsLayout.setVisibility(developerSwitch.isChecked() ? 0 : 8);
                    addWithTopMargin(contentColumn8, developerOptionsLayout, 8);
                    developerSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, developerOptionsLayout));
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createTextView(this, "自带接口与部署设置。请只填写你有权限使用的信息。", 16, -9738401), 8);
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_chevron, "同传连接", "选择服务与翻译语言", new ActionClickListener(this, 12)), 8);
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_chevron, "自带声音与试听", "已保存连接的试听设置", new ActionClickListener(this, 13)), 8);
                    serverUrlInput = addInputField(2048, developerOptionsLayout, "会员服务 HTTPS 地址", "https://…", false);
                    // Input type 17 is text with the URI variation. The field is prefilled with
                    // getServerUrl(), which falls back to the stored or built-in address.
                    serverUrlInput.setInputType(17);
                    serverUrlInput.setText(getServerUrl());
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createButton(this, "保存会员服务地址", false, new ActionClickListener(this, 14)), 16);
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createTextView(this, "仅未登录时可修改服务地址。", 14, -9738401), 8);
                    demoCommentInput = addInputField(200, developerOptionsLayout, "本地演示弹幕", "输入一条观众评论", false);
                    addWithTopMargin(developerOptionsLayout, LiveTranslatorUtils.createButton(this, "接收（本地演示）", false, new ActionClickListener(this, 15)), 8);
                    page = wrapScrollable(contentColumn8);
                    break;
                }
                case WELCOME: {
                    LinearLayout contentColumn12 = newPageLayout();
                    TextView logo = LiveTranslatorUtils.createTextView(this, "一苇", 36, -10397256);
                    logo.setGravity(17);
                    logo.setTypeface(Typeface.DEFAULT, 1);
                    addWithTopMargin(contentColumn12, logo, 48);
                    TextView slogan = LiveTranslatorUtils.createTextView(this, "说中文，观众听英文", 28, -14409185);
                    slogan.setGravity(17);
                    addWithTopMargin(contentColumn12, slogan, 24);
                    addWithTopMargin(contentColumn12, LiveTranslatorUtils.createTextView(this, "登录后选择语言和送声方式，就能开始翻译。\n两台手机也能直播。", 18, -9738401), 32);
                    // A logged-in user gets only a continue button. Others get register and log-in
                    // choices.
                    if (sessionState != null && sessionState.loggedIn) {
                        addWithTopMargin(contentColumn12, LiveTranslatorUtils.createButton(this, "继续", true, new ActionClickListener(this, 17)), 40);
                    } else {
                        addWithTopMargin(contentColumn12, LiveTranslatorUtils.createButton(this, "手机号注册", true, new ActionClickListener(this, 18)), 40);
                        addWithTopMargin(contentColumn12, LiveTranslatorUtils.createTextButton(this, "已有账号，登录", new ActionClickListener(this, 19)), 12);
                    }
                    addWithTopMargin(contentColumn12, LiveTranslatorUtils.createTextView(this, "试用额度与可用服务以登录后显示为准。", 14, -9738401), 24);
                    page = wrapScrollable(contentColumn12);
                    break;
                }
                case PERMISSION: {
                    LinearLayout contentColumn13 = newPageLayout();
                    addSectionTitle(contentColumn13, "让一苇听到你的中文", 28);
                    addWithTopMargin(contentColumn13, LiveTranslatorUtils.createTextView(this, "翻译时需要使用麦克风。停止翻译后，一苇会停止收音。", 18, -14409185), 24);
                    addWithTopMargin(contentColumn13, LiveTranslatorUtils.createButton(this, "继续", true, new ActionClickListener(this, 10)), 32);
                    addWithTopMargin(contentColumn13, LiveTranslatorUtils.createTextButton(this, "稍后设置", new ActionClickListener(this, 11)), 8);
                    page = wrapScrollable(contentColumn13);
                    break;
                }
                case BROADCAST_SETTINGS: {
                    LinearLayout contentColumn11 = newTitledPage("开播设置");
                    addWithTopMargin(contentColumn11, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_devices, "声音送出", getModeLabel(), new ActionClickListener(this, 20)), 12);
                    audioRouteLabel = LiveTranslatorUtils.createTextView(this, "观众听到", 18, -14409185);
                    addWithTopMargin(contentColumn11, audioRouteLabel, 20);
                    voiceOnlyButton = LiveTranslatorUtils.createButton(this, "译声", false, new ActionClickListener(this, 21));
                    subtitleOnlyButton = LiveTranslatorUtils.createButton(this, "仅字幕", false, new ActionClickListener(this, 22));
                    originalButton = LiveTranslatorUtils.createButton(this, "原声", false, new ActionClickListener(this, 23));
                    addWithTopMargin(contentColumn11, buttonRow(voiceOnlyButton, subtitleOnlyButton, originalButton), 8);
                    outputHint = LiveTranslatorUtils.createTextView(this, "停止翻译和直播后才能修改。", 16, -9738401);
                    addWithTopMargin(contentColumn11, outputHint, 8);
                    addWithTopMargin(contentColumn11, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_settings, "观众字幕", "调整字号与位置", new ActionClickListener(this, 24)), 20);
                    // An empty budget is shown as unlimited, up to the available balance.
                    // Otherwise the amount goes through formatMicroAmount, for example "20000000"
                    // shows "¥20".
                    String budget = sessionService == null ? "" : sessionService.easyStartSettings().optString("budget_micro", "");
                    addWithTopMargin(contentColumn11, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_wallet, "单场最多花费", budget.isEmpty() ? "不限（最多使用可用余额）" : "¥" + formatMicroAmount(budget), new ActionClickListener(this, 25)), 8);
                    micStatusLabel = LiveTranslatorUtils.createTextView(this, "麦克风尚未开启", 16, -9738401);
                    addWithTopMargin(contentColumn11, micStatusLabel, 20);
                    outputLabel = LiveTranslatorUtils.createTextView(this, "", 16, -9738401);
                    addWithTopMargin(contentColumn11, outputLabel, 8);
                    addWithTopMargin(contentColumn11, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_live_ui, "本机推流设置", "需要直播平台提供的地址", new ActionClickListener(this, 26)), 16);
                    LinearLayout advancedLayout = newVerticalLayout();
                    addWithTopMargin(advancedLayout, LiveTranslatorUtils.createButton(this, "线路与音色", false, new ActionClickListener(this, 27)), 0);
                    addWithTopMargin(advancedLayout, LiveTranslatorUtils.createButton(this, "切换商品", false, new ActionClickListener(this, 28)), 8);
                    // The translation-correction entry exists only for developer configurations,
                    // and only as of the moment this page is built.
                    if (sessionService != null && sessionService.hasDeveloperConfig()) {
                        addWithTopMargin(advancedLayout, LiveTranslatorUtils.createButton(this, "修正译法", false, new ActionClickListener(this, 29)), 8);
                    }
                    addCollapsibleSection(contentColumn11, "高级", advancedLayout);
                    updateAudioRouteLabel();
                    page = wrapScrollable(contentColumn11);
                    break;
                }
                case RECHARGE: {
                    SessionService panelService = sessionService;
                    if (panelService == null) {
                        page = LiveTranslatorUtils.createTextView(this, "正在连接服务…", 18, -14409185);
                        break;
                    } else {
                        rechargeController = new RechargePanel(this, panelService, new NavigationTask(this, 10));
                        page = rechargeController.scrollView;
                        break;
                    }
                }
                // Any route without its own case, SETTINGS among them, gets the "mine" hub page
                // with the account card and entry points.
                default: {
                    LinearLayout contentColumn2 = newPageLayout();
                    addSectionTitle(contentColumn2, "我的", 28);
                    LinearLayout loginCard = LiveTranslatorUtils.createCardLayout(this);
                    accountStatusLabel = LiveTranslatorUtils.createTextView(this, "正在读取账号…", 18, -14409185);
                    addWithTopMargin(loginCard, accountStatusLabel, 0);
                    accountButton = LiveTranslatorUtils.createButton(this, "登录账号", true, new MainActivityClickListener(this, 7));
                    addWithTopMargin(loginCard, accountButton, 12);
                    addWithTopMargin(contentColumn2, loginCard, 16);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_wallet, "余额与充值", "充值、消费记录与结算", new MainActivityClickListener(this, 8)), 16);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_settings, "开播设置", "声音送出、字幕与花费上限", new MainActivityClickListener(this, 9)), 8);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_mic, "声音与试听", "选择声音", new MainActivityClickListener(this, 10)), 8);
                    addSectionTitle(contentColumn2, "进阶功能", 18);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_product, "商品资料", "管理本场商品", new MainActivityClickListener(this, 11)), 8);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_chat, "公屏翻译", "默认关闭", new MainActivityClickListener(this, 12)), 8);
                    addSectionTitle(contentColumn2, "其他", 18);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_help, "帮助与客服", "使用说明与问题反馈", new MainActivityClickListener(this, 13)), 8);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_user, "账号与安全", "登录、密码与账号管理", new MainActivityClickListener(this, 14)), 8);
                    addWithTopMargin(contentColumn2, LiveTranslatorUtils.createTextButton(this, "高级设置", new MainActivityClickListener(this, 15)), 16);
                    page = wrapScrollable(contentColumn2);
                    break;
                }
            }
            // The new page is cached and added to contentFrame full size; later visits reuse it.
            pageViews.put(currentPage, page);
            contentFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));
        }
        // Exactly one cached page is visible: 0 is VISIBLE, 8 is GONE.
        for (ScreenRoute page2 : pageViews.keySet()) {
            pageViews.get(page2).setVisibility(page2 == currentPage ? 0 : 8);
        }
        // The connection list is rebuilt on every visit, so edits made elsewhere show up.
        if (currentPage == ScreenRoute.CONNECTION) {
            refreshConnectionList();
        }
        // Member info is fetched on SETTINGS only while the email display is still unknown, which
        // avoids a request on every visit.
        if (currentPage == ScreenRoute.SETTINGS && accountEmailDisplay.isEmpty()) {
            refreshMemberInfo();
        }
        if (currentPage == ScreenRoute.VOICE_PREVIEW && voicePreviewController != null) {
            voicePreviewController.rebuild();
        }
        // Refills the server address if it was cleared, for example by clearFormFields when
        // leaving the account pages.
        if (currentPage == ScreenRoute.ADVANCED && sessionService != null && serverUrlInput != null && serverUrlInput.length() == 0) {
            serverUrlInput.setText(getServerUrl());
        }
        setNavItemState(startNavButton, currentPage == ScreenRoute.LIVE);
        // "Mine" is highlighted for every page except LIVE, sub-pages included.
        setNavItemState(mineNavButton, currentPage != ScreenRoute.LIVE);
        LinearLayout linearLayout = bottomNav;
        ScreenRoute screenRoute = currentPage;
        // The bottom navigation is hidden on welcome, permission and register pages, so those
        // flows can only be left through their own buttons or back.
        linearLayout.setVisibility((screenRoute == ScreenRoute.WELCOME || screenRoute == ScreenRoute.PERMISSION || screenRoute == ScreenRoute.REGISTER) ? 8 : 0);
        // Each arrival on LIVE while logged in refreshes the account and price state.
        if (currentPage == ScreenRoute.LIVE && sessionState != null && sessionState.loggedIn) {
            refreshAccountState();
        }
        if (currentPage == ScreenRoute.RECHARGE && rechargeController != null) {
            rechargeController.onResume();
        }
        refreshUi();
    }

    /**
     * Only one sheet is kept in the dialog field; any earlier dialog is dismissed first. The
     * content sits under a title row with a close button and is wrapped in a ScrollView, so tall
     * content can scroll.
     */
    public final void showBottomSheet(LinearLayout content, String title) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog newDialog = new Dialog(this);
        newDialog.requestWindowFeature(1);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(1);
        sheet.setPadding(LiveTranslatorUtils.dp(this, 20), LiveTranslatorUtils.dp(this, 20), LiveTranslatorUtils.dp(this, 20), LiveTranslatorUtils.dp(this, 24));
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(-262);
        sheetBg.setCornerRadius(LiveTranslatorUtils.dp(this, 24));
        sheet.setBackground(sheetBg);
        TextView sheetTitle = LiveTranslatorUtils.createTextView(this, title, 22, -14409185);
        sheetTitle.setTypeface(Typeface.DEFAULT, 1);
        sheetTitle.setAccessibilityHeading(true);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(16);
        header.addView(sheetTitle, new LinearLayout.LayoutParams(0, -2, 1.0f));
        Button closeButton = LiveTranslatorUtils.createTextButton(this, "", new ClickHandler2(2, newDialog));
        closeButton.setContentDescription("关闭");
        closeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);
        header.addView(closeButton, new LinearLayout.LayoutParams(LiveTranslatorUtils.dp(this, 48), LiveTranslatorUtils.dp(this, 48)));
        sheet.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
        contentParams.topMargin = LiveTranslatorUtils.dp(this, 16);
        sheet.addView(content, contentParams);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(sheet);
        newDialog.setContentView(scrollView);
        // The window gets a transparent background, FLAG_SECURE (8192), bottom gravity (80), full
        // width, and soft input mode 16 (adjust resize), so the keyboard resizes the sheet instead
        // of covering it.
        Window window = newDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(8192);
            window.setGravity(80);
            window.setLayout(-1, -2);
            window.setSoftInputMode(16);
        }
        newDialog.show();
        if (window != null) {
            window.setLayout(-1, -2);
        }
        // Stored so handleBack, clearPendingRequests and completeOnboarding can dismiss it.
        dialog = newDialog;
    }

    /**
     * Two steps: the error code picks an action category, and the category picks the banner color,
     * label and NavigationTask. For example, "QUOTE_EXPIRED" maps to retry and shows a "retry"
     * action.
     */
    public final void showErrorWithAction(String errorCode) {
        String text = TranslationRouteUtils.errorMessageFor(errorCode);
        String action;
        // A null code or an unknown code both lead to the contact-support action.
        if (errorCode != null) {
            switch (errorCode) {
                case "START_REQUEST_CONFLICT":
                    action = "records";
                    break;
                case "SESSION_REPLACED":
                case "MEMBERSHIP_REQUEST_STALE":
                case "SESSION_REVOKED":
                case "SESSION_INVALID":
                case "SESSION_EXPIRED":
                case "MEMBERSHIP_SESSION_REQUIRED":
                    action = "login";
                    break;
                case "BUDGET_BELOW_OPENING":
                case "AUDIO_ROUTE_UNAVAILABLE":
                case "MODEL_CAPABILITY_UNSUPPORTED":
                    action = "settings";
                    break;
                case "PRICE_UNAVAILABLE":
                case "AGREEMENT_NOT_CONFIGURED":
                case "RESOURCE_BUSY":
                case "RECOVERY":
                case "BUSY":
                case "ACTIVE_TASK_CONFLICT":
                case "HOSTED_UNAVAILABLE":
                case "ADMISSION_BUSY":
                case "CLOSED":
                    action = "dismiss";
                    break;
                case "WALLET_INSUFFICIENT":
                case "MEMBERSHIP_REQUIRED":
                    action = "topup";
                    break;
                case "RATE_LIMITED":
                case "QUOTE_EXPIRED":
                    action = "retry";
                    break;
                case "MICROPHONE_PERMISSION_REQUIRED":
                    action = "permission";
                    break;
                default:
                    action = "support";
                    break;
            }
        } else {
            action = "support";
        }
        // Retry and support use the stronger error color. Every other category uses the warning
        // color.
        switch (action) {
            case "permission":
                showAction(text, -4959457, "去设置", new NavigationTask(this, 11));
                return;
            case "login":
                showAction(text, -4959457, "去登录", new NavigationTask(this, 3));
                return;
            case "retry":
                showAction(text, -5749960, "重试", new NavigationTask(this, 7));
                return;
            case "topup":
                showAction(text, -4959457, "去充值", new NavigationTask(this, 5));
                return;
            case "records":
                showAction(text, -4959457, "查看本场记录", new NavigationTask(this, 2));
                return;
            case "settings":
                showAction(text, -4959457, "开播设置", new NavigationTask(this, 4));
                return;
            case "dismiss":
                showAction(text, -4959457, "知道了", new NavigationTask(this, 6));
                return;
            default:
                showAction(text, -5749960, "发给客服", new NavigationTask(this, 8));
                return;
        }
    }

    /**
     * Builds a spinner backed by ThemedSpinnerAdapter with the platform dropdown item layout and a
     * 52dp minimum height for touch targets.
     */
    public final Spinner newModeSpinner(String[] values) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter adapter = new ThemedSpinnerAdapter(this, this, values, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(52));
        return spinner;
    }

    /**
     * Children fill the parent's width, wrap their content height, and take a top margin given in
     * dp.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Relabels all four send-code buttons from one clock reading, then reschedules itself every
     * 250 ms while any deadline lies ahead.
     */
    public final void tickCooldowns() {
        long now = SystemClock.elapsedRealtime();
        updateSendCodeButton(sendRegisterCodeButton, registerCodeCooldownEnd, now);
        updateSendCodeButton(resetSendCodeButton, resetCodeCooldownEnd, now);
        updateSendCodeButton(bindSendCodeButton, bindCodeCooldownEnd, now);
        updateSendCodeButton(cancelSendCodeButton, cancelCodeCooldownEnd, now);
        // Removing every pending post first ensures only one tick chain exists, however often this
        // is called.
        handler.removeCallbacksAndMessages(null);
        // Once all four deadlines have passed, no tick is scheduled and the chain stops.
        if (registerCodeCooldownEnd > now || resetCodeCooldownEnd > now || bindCodeCooldownEnd > now || cancelCodeCooldownEnd > now) {
            handler.postDelayed(new NavigationTask(this, 9), 250);
        }
    }

    /**
     * Shows the config block of the selected provider and rebuilds the target-language spinner in
     * place. For an existing connection, it also restores the output-mode choice from
     * draftOutputMode.
     */
    public final void refreshTargetLanguage() {
        String provider;
        // A spinner that is not built yet, or position 0, means the default provider.
        boolean qwen = providerSpinner == null || providerSpinner.getSelectedItemPosition() == 0;
        if (qwenConfigLayout != null) {
            qwenConfigLayout.setVisibility(qwen ? 0 : 8);
        }
        if (volcConfigLayout != null) {
            volcConfigLayout.setVisibility(qwen ? 8 : 0);
        }
        if (qwen) {
            provider = "qwen";
        } else {
            provider = "volcengine";
        }
        if (targetLangContainer != null) {
            targetLangContainer.removeAllViews();
            // The preselected code comes from the draft, or "en" when there is none.
            String selectedCode = draftTargetLanguage == null ? "en" : draftTargetLanguage;
            ArrayList<String> labels = new ArrayList<>();
            // Each languageTable entry is read as a code at [0] and a display name at [1].
            // Voice-capable languages are listed first, then subtitle-only ones.
            for (String[] lang : ProviderCatalog.languageTable(provider, true)) {
                labels.add(lang[1] + "（" + lang[0] + "）· 译音+字幕");
            }
            for (String[] lang2 : ProviderCatalog.languageTable(provider, false)) {
                labels.add(lang2[1] + "（" + lang2[0] + "）· 仅字幕");
            }
            targetLanguageSpinner = newModeSpinner(labels.toArray(new String[0]));
            targetLanguageSpinner.setContentDescription("目标语言");
            Spinner spinner = targetLanguageSpinner;
            // Voice languages come first, then subtitle-only ones; unknown codes select the first entry.
            int selectedPos = 0;
            int index = 0;
            boolean selected = false;
            for (String[] lang3 : ProviderCatalog.languageTable(provider, true)) {
                if (lang3[0].equals(selectedCode)) {
                    selected = true;
                    break;
                }
                index++;
            }
            if (!selected) {
                for (String[] lang4 : ProviderCatalog.languageTable(provider, false)) {
                    if (lang4[0].equals(selectedCode)) {
                        selected = true;
                        break;
                    }
                    index++;
                }
            }
            if (selected) {
                selectedPos = index;
            }
            spinner.setSelection(selectedPos);
            targetLangContainer.addView(targetLanguageSpinner);
            // Positions at or after the voice table's length are subtitle-only languages. For
            // example, with 5 voice languages, position 5 is the first subtitle-only entry, and a
            // code found at index 2 of the subtitle table is selected at position 7.
            final int subtitleOnlyStartIndex = ProviderCatalog.languageTable(provider, true).length;
            targetLanguageSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, subtitleOnlyStartIndex));
        }
        // Only "subtitles" selects the subtitles-only entry; everything else selects voice plus
        // subtitles.
        if (outputModeSpinner != null) {
            outputModeSpinner.setSelection("subtitles".equals(draftOutputMode) ? 1 : 0);
        }
    }

    /**
     * Reports whether the developer connection holds enough credentials to be used. It is always
     * false without a developer configuration, or in trial mode.
     */
    public final boolean hasCustomConnection() {
        if (sessionService == null || !sessionService.hasDeveloperConfig() || "trial".equals(sessionService.easyStartSettings().optString("mode"))) {
            return false;
        }
        JSONObject config = getSessionConfig();
        // The non-default provider accepts either an API key, or an app id or app key together
        // with an access key.
        if ("volcengine".equals(config.optString("provider", "qwen"))) {
            return !config.optString("apiKey").isEmpty() || ((!config.optString("appId").isEmpty() || !config.optString("appKey").isEmpty()) && !config.optString("accessKey").isEmpty());
        }
        // The default provider needs both a workspace and an API key.
        return !config.optString("workspace").isEmpty() && !config.optString("apiKey").isEmpty();
    }

    /**
     * Invalidates everything tied to the current page: bumping requestSeq makes every earlier
     * token differ, the parked permission request is dropped, and both dialog kinds are dismissed.
     */
    public final void clearPendingRequests() {
        requestSeq++;
        requestInFlight = false;
        pendingPayload = null;
        pendingCallback = null;
        pendingSessionId = null;
        pendingSessionTag = null;
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Opens the mode sheet with three choices (trial, two phones, local stream), handled by
     * MainMenuClickListener codes 0 to 2.
     */
    public final void showStartOptions() {
        // checkLoginOrPrompt returns true only with a non-null, logged-in sessionState, so the
        // flags read next are safe.
        if (checkLoginOrPrompt() && !sessionState.translating && !sessionState.streaming && !sessionState.accountBusy) {
            LinearLayout options = newVerticalLayout();
            addWithTopMargin(options, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_caption, "先试一试", "只看中英文字幕，最多 30 秒", new MainMenuClickListener(this, 0)), 0);
            addWithTopMargin(options, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_devices, "两台手机 · 推荐", "翻译手机 → 音频线 → 直播手机", new MainMenuClickListener(this, 1)), 12);
            addWithTopMargin(options, LiveTranslatorUtils.createIconButton(this, R.drawable.ic_live_ui, "本机推流", "需要 TikTok 给你的推流地址", new MainMenuClickListener(this, 2)), 12);
            showBottomSheet(options, "声音送到哪里？");
        }
    }

    /**
     * Builds the two-phone setup sheet from the current audio devices. The choices live in
     * one-element arrays, shared with the button listeners, and are confirmed through
     * ClickActionListener together with the account key captured here.
     */
    public final void showExternalAudioSetup() {
        if (sessionService != null && sessionState != null && !sessionState.accountBusy && !sessionState.translating && !sessionState.streaming) {
            String key = sessionService.accountKey();
            AudioManager audio = getSystemService(AudioManager.class);
            List<AudioDeviceInfo> usbInputs = new ArrayList<>();
            List<AudioDeviceInfo> usbOutputs = new ArrayList<>();
            for (AudioDeviceInfo device : audio.getDevices(1)) {
                if (device.isSource() && AudioConfig.isCaptureType(device.getType())) {
                    usbInputs.add(device);
                }
            }
            for (AudioDeviceInfo device2 : audio.getDevices(2)) {
                if (device2.isSink() && AudioConfig.isPlaybackType(device2.getType())) {
                    usbOutputs.add(device2);
                }
            }
            // Picks the first built-in microphone (type 15). With none, callMicId stays 0 and the
            // user chooses a microphone from the list below.
            int callMicId = 0;
            Iterator<AudioDeviceInfo> it = usbInputs.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AudioDeviceInfo device3 = it.next();
                if (device3.getType() == 15) {
                    callMicId = device3.getId();
                    break;
                }
            }
            // One-element arrays serve as mutable slots that the device buttons write into and the
            // ready button reads. A single output is preselected; otherwise the speaker starts at
            // 0, meaning not chosen.
            int[] selectedMicrophoneId = {callMicId};
            int[] selectedSpeakerId = {usbOutputs.size() == 1 ? usbOutputs.get(0).getId() : 0};
            LinearLayout content = newVerticalLayout();
            TextView steps = LiveTranslatorUtils.createTextView(this, "1. 插好音频线\n2. 打开勿扰，并允许媒体声音\n3. 另一台手机打开直播准备页", 18, -14409185);
            steps.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_cable, 0, 0, 0);
            steps.setCompoundDrawablePadding(dp(12));
            addWithTopMargin(content, steps, 0);
            addWithTopMargin(content, LiveTranslatorUtils.createTextButton(this, "打开勿扰设置", new MainActivityClickListener(this, 2)), 12);
            addWithTopMargin(content, LiveTranslatorUtils.createTextView(this, "采音：手机内置麦克风", 16, -9738401), 12);
            // Microphone buttons appear only when no built-in microphone was found.
            if (callMicId == 0) {
                for (AudioDeviceInfo device4 : usbInputs) {
                    addWithTopMargin(content, LiveTranslatorUtils.createButton(this, "使用麦克风：" + ((Object) device4.getProductName()), false, new MicrophoneClickListener(selectedMicrophoneId, device4, 0)), 8);
                }
            }
            // With no output the sheet only tells the user to plug in the cable. With one output
            // it is named. With several, each gets a button.
            if (usbOutputs.isEmpty()) {
                addWithTopMargin(content, LiveTranslatorUtils.createTextView(this, "开始前插好音频线即可，开始时会自动选中", 18, -9738401), 12);
            } else if (usbOutputs.size() == 1) {
                addWithTopMargin(content, LiveTranslatorUtils.createTextView(this, "送声：" + ((Object) usbOutputs.get(0).getProductName()), 16, -14409185), 12);
            } else {
                for (AudioDeviceInfo device : usbOutputs) {
                    addWithTopMargin(content, LiveTranslatorUtils.createButton(this, "送声到：" + ((Object) device.getProductName()), false, new MicrophoneClickListener(selectedSpeakerId, device, 1)), 8);
                }
            }
            addWithTopMargin(content, LiveTranslatorUtils.createTextView(this, "请先接好线，再在另一台手机确认能听到译声。扬声器和蓝牙不会作为备用出口。", 16, -9738401), 16);
            // Receives the account key, the output list and both selection slots. Action code 2
            // tells it which confirm action to run.
            Button ready = LiveTranslatorUtils.createButton(this, "已准备好", true, new ClickActionListener(this, key, usbOutputs, selectedMicrophoneId, selectedSpeakerId, 2));
            ready.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            ready.setCompoundDrawableTintList(ColorStateList.valueOf(-1));
            ready.setCompoundDrawablePadding(dp(8));
            addWithTopMargin(content, ready, 16);
            showBottomSheet(content, "两台手机准备");
        }
    }

    /**
     * Submits an account action whose ReplyHandler carries the current page and account key. It
     * runs only for a logged-in user with nothing active.
     */
    public final void startLiveFlow() {
        if (checkLoginOrPrompt() && !sessionState.translating && !sessionState.streaming && !sessionState.accountBusy) {
            String key = sessionService.accountKey();
            ScreenRoute route = currentPage;
            sessionService.submitAccountAction(new ReplyHandler(this, route, key, 0), new RequestHandler2(19));
        }
    }

    /**
     * Wipes form inputs on all pages. With preserveAccount true, the login account and password
     * stay, which lets the account page survive a trip to the background.
     */
    public final void clearFormFields(boolean preserveAccount) {
        EditText[] inputs = {serverUrlInput, loginAccountInput, passwordInput, phoneInput, newPasswordInput, smsCodeInput, resetPhoneInput, resetCodeInput, resetNewPasswordInput, bindEmailInput, bindEmailCodeInput, bindPasswordInput, cancelPasswordInput, cancelCodeInput};
        for (EditText input : inputs) {
            if (input != null && (!preserveAccount || (input != loginAccountInput && input != passwordInput))) {
                input.setText("");
            }
        }
    }

    /**
     * Wipes secret-bearing inputs: passwords, API keys and stream URLs. preserveAccount spares
     * only the login password.
     */
    public final void clearSecondaryFields(boolean preserveAccount) {
        EditText[] inputs = {passwordInput, apiKeyInput, streamUrlInput, newPasswordInput, resetNewPasswordInput, bindPasswordInput, cancelPasswordInput, volcApiKeyInput, volcAppKeyInput, volcAccessKeyInput};
        for (EditText input : inputs) {
            if (input != null && (!preserveAccount || input != passwordInput)) {
                input.setText("");
            }
        }
    }

    public final LinearLayout newVerticalLayout() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(1);
        return view;
    }

    /**
     * Stores the flag that stops onCreate from forcing the WELCOME page, closes any sheet, and
     * refreshes.
     */
    public final void completeOnboarding() {
        getPreferences(0).edit().putBoolean("onboardingComplete", true).apply();
        if (dialog != null) {
            dialog.dismiss();
        }
        refreshUi();
    }

    /**
     * Runs the start that was waiting for permissions. Mode 2 starts a translation session, mode 3
     * a camera stream. Any other mode, or failed preconditions, ends with a refresh and no start.
     */
    public final void startPendingMode() {
        int mode = pendingMode;
        // pendingMode is reset before any check, so every exit path leaves no start pending.
        pendingMode = 1;
        // Conditions are checked again after the permission dialog, because the user may have left
        // LIVE, stopped the activity or switched accounts meanwhile.
        if (started && currentPage == ScreenRoute.LIVE && sessionService != null && sessionState != null && sessionState.loggedIn && !sessionState.accountBusy && pendingStartKey.equals(sessionService.accountKey())) {
            if (mode == 2) {
                SessionService service = sessionService;
                SessionState status = service.status;
                // Each refusal writes a status message and publishes it, instead of failing
                // silently.
                if (!status.accountBusy && !status.translating && !service.destroyed && service.previewPlayer == null) {
                    if (service.account == null) {
                        service.status.message = "请先在“我的”中登录会员账号";
                        service.publishStatus();
                    } else if (service.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                        service.status.message = "需要麦克风权限，请重新点击开始同传";
                        service.publishStatus();
                    } else {
                        // The selected connection must exist, and its output mode must be
                        // available; the service returns an empty string when it is.
                        JSONObject connection = service.selectedConnection();
                        if (connection == null) {
                            service.status.message = "请先完成“我的”中的同传连接";
                            service.publishStatus();
                        } else {
                            String outputError = service.checkOutputModeAvailable(connection.optString("outputMode", "voice"));
                            if (!outputError.isEmpty()) {
                                service.status.message = outputError;
                                service.publishStatus();
                            } else {
                                JSONObject settings = service.translationSettings();
                                try {
                                    // The qwen workspace and key checks apply only to qwen
                                    // connections whose output mode is not "original". An
                                    // exception from buildRealtimeUrl, a missing key, or a blank key
                                    // all give the same "finish the connection" status.
                                    if (!"original".equals(connection.optString("outputMode")) && "qwen".equals(connection.optString("provider", "qwen"))) {
                                        FrameBuffers.buildRealtimeUrl(settings.getString("region"), settings.getString("workspace"));
                                        if (settings.getString("apiKey").trim().isEmpty()) {
                                            throw new IllegalArgumentException();
                                        }
                                    }
                                } catch (Exception e) {
                                    service.status.message = "请先完成“我的”中的同传连接";
                                    service.publishStatus();
                                    refreshUi();
                                    return;
                                }
                                long token;
                                // Bumping sessionEpoch and cancelling pending stream work
                                // happen together under the service lock. This keeps another
                                // thread from seeing the new generation while older stream work is
                                // still queued.
                                synchronized (service.lock) {
                                    token = service.sessionEpoch + 1L;
                                    service.sessionEpoch = token;
                                    service.externalOutput.resetPlayback();
                                }
                                SessionState preparing = service.status;
                                // The status becomes translating and PREPARING before foreground
                                // promotion, so the published status already reflects the start.
                                preparing.translating = true;
                                preparing.state = "PREPARING";
                                service.switchingVocabulary = false;
                                // The reconnect budget, mic retry counter and last interruption
                                // are reset for the new session. lastAt -1 means no reconnect yet.
                                ReconnectBudget progress = service.reconnectBudget;
                                progress.attempts = 0;
                                progress.failures = 0;
                                progress.lastAt = -1L;
                                service.micRetryCount = 0;
                                // Bumping recoveryEpoch separates recovery work of the new session
                                // from that of any earlier one.
                                service.recoveryEpoch += 1L;
                                service.lastInterruption = "";
                                // The track starts in mode 1 (voice plus subtitles) and is then
                                // set from the connection's outputMode, upper-cased.
                                service.trackState = new TrackState(1, connection.optString("provider", "qwen"), "byok",
                                        connection.optJSONObject("config") != null
                                                && connection.optJSONObject("config").optBoolean("splitTtsEnabled"));
                                try {
                                    TrackState track = service.trackState;
                                    // For example, "subtitles" is parsed as "SUBTITLES". A result
                                    // of 0, or any exception, keeps mode 1.
                                    int outputMode = AppUtil.parseTrackMode(connection.optString("outputMode", "voice").toUpperCase(Locale.ROOT));
                                    if (outputMode == 0) {
                                        throw new IllegalArgumentException("音轨模式不能为空");
                                    }
                                    track.mode = outputMode;
                                } catch (Exception ignored) {
                                }
                                SessionState checking = service.status;
                                checking.sourceText = "";
                                checking.translatedText = "";
                                checking.message = "正在检查会员资格…";
                                // If the service cannot enter foreground state, the start ends in
                                // ERROR with translating cleared.
                                if (!service.updateForeground()) {
                                    SessionState failed = service.status;
                                    failed.translating = false;
                                    failed.state = "ERROR";
                                    service.publishStatus();
                                } else {
                                    service.publishStatus();
                                    MembershipApiClient client = service.membershipClient();
                                    long generation = service.authEpoch;
                                    String accessToken = service.account.optString("access_token");
                                    // The start token is passed to prepareExternalOutput and to
                                    // LiveStartTask. A later start bumps sessionEpoch, so this
                                    // token no longer matches the current session.
                                    service.prepareExternalOutput(token, new LiveStartTask(service, token, client, generation, accessToken, connection, 0), new TaskConsumer(1));
                                }
                            }
                        }
                    }
                }
            } else if (mode == 3) {
                SessionService service = sessionService;
                SurfaceView surface = previewSurface;
                boolean external = service.externalAudio;
                SessionState status = service.status;
                // With external audio routing selected, no camera stream starts; only the current
                // status is published.
                if (external) {
                    service.publishStatus();
                } else if (!status.streaming && !status.accountBusy && !service.destroyed && service.previewPlayer == null) {
                    if (service.account == null) {
                        service.publishStatus();
                    } else if (service.checkSelfPermission("android.permission.CAMERA") != 0) {
                        service.publishStatus();
                    } else {
                        // The saved stream URL must pass validateRtmpUrl. Otherwise nothing starts
                        // and the UI is refreshed.
                        String streamUrl = service.translationSettings().optString("streamUrl");
                        try {
                            SessionService.validateRtmpUrl(streamUrl);
                        } catch (Exception e) {
                            service.publishStatus();
                            refreshUi();
                            return;
                        }
                        // streaming is set before foreground promotion and cleared again if
                        // promotion fails.
                        service.status.streaming = true;
                        if (!service.updateForeground()) {
                            service.status.streaming = false;
                            service.publishStatus();
                        } else {
                            try {
                                service.externalOutput.resetPlayback();
                                service.externalOutput.startStream(streamUrl, surface);
                                service.onStreamStarted();
                            } catch (Exception e) {
                                service.externalOutput.stopAndReport();
                                service.status.streaming = false;
                                service.updateForeground();
                            }
                            service.publishStatus();
                        }
                    }
                }
            }
            // Both the success and refusal paths finish with a refresh so the buttons leave their
            // pending state.
            refreshUi();
            return;
        }
        refreshUi();
    }

    /**
     * Text in the server URL field takes precedence. Otherwise the service's stored base is used,
     * then a built-in default.
     */
    public final String getServerUrl() {
        if (serverUrlInput != null && serverUrlInput.length() > 0) {
            return AppUtil.getTrimmedText(serverUrlInput);
        }
        String stored = sessionService == null ? "" : sessionService.membershipBase();
        return stored.isEmpty() ? "https://membership.example" : stored;
    }

    /**
     * The section starts collapsed. Its header button gets the content and title, and its content
     * description says it is collapsed.
     */
    public final void addCollapsibleSection(LinearLayout parent, String title, LinearLayout content) {
        content.setVisibility(8);
        Button header = LiveTranslatorUtils.createButton(this, title + "  ▾", false, new ClickHandler(1, content, title));
        header.setContentDescription(title + "，已收起，点击展开");
        addWithTopMargin(parent, header, 16);
        addWithTopMargin(parent, content, 0);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 20dp at density 2.75 is
     * 55 px.
     */
    public final int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK. A cancelled or empty result leaves uri null.
        Uri uri = (resultCode != -1 || data == null) ? null : data.getData();
        // The first branch is taken for codes 630 and 631 whenever member tools exist, so those
        // codes never reach the product branch.
        if (memberToolsController != null && (requestCode == 630 || requestCode == 631)) {
            // Only the request the panel is waiting for is accepted. Its draft fields are read and
            // cleared before the uri check, so a cancelled picker also consumes them.
            if (requestCode == memberToolsController.draftIndex) {
                String sessionTicketNo = memberToolsController.draftNote;
                String sessionContact = memberToolsController.draftContact;
                memberToolsController.draftIndex = 0;
                memberToolsController.draftNote = "";
                memberToolsController.draftContact = "";
                if (uri == null) {
                    return;
                }
                // The draft's ticket must still be valid for the panel session, and the uri must
                // use the content scheme.
                if (!memberToolsController.isSessionValid(sessionTicketNo) || !"content".equalsIgnoreCase(uri.getScheme())) {
                    memberToolsController.setStatusMessage("文件操作已失效，请重新选择。");
                } else if (requestCode == 631) {
                    // Code 631 exports the diagnostic report as UTF-8 JSON into the chosen
                    // document on a background thread. The panel's sessionEpoch is captured along
                    // with it.
                    JSONObject reportBody = memberToolsController.sessionService.diagnosticReport();
                    if (reportBody.length() == 0) {
                        memberToolsController.setStatusMessage("暂时无法生成报告。");
                        return;
                    }
                    byte[] reportBytes = reportBody.toString().getBytes(StandardCharsets.UTF_8);
                    int sessionEpoch = memberToolsController.sessionEpoch;
                    new Thread(new ImageTask(memberToolsController, sessionTicketNo, uri, reportBytes, sessionEpoch), "member-report-export").start();
                } else {
                    // Code 630 reads the chosen image as an attachment on a background thread,
                    // after showing a reading page.
                    memberToolsController.addText(memberToolsController.beginPage("读取附件", new TicketActionTask(memberToolsController, sessionContact, 6), false), "正在读取选中的图片…", 18);
                    int sessionEpoch2 = memberToolsController.sessionEpoch;
                    new Thread(new ImageTask(memberToolsController, uri, sessionTicketNo, sessionEpoch2, sessionContact, 1), "member-attachment-read").start();
                }
            }
        } else if (productController != null && resultCode == -1 && data != null && data.getData() != null) {
            // Product imports need RESULT_OK and a document uri.
            ProductKnowledgeUi product = productController;
            Uri document = data.getData();
            if (document == null) {
                product.pendingImportText = "";
                return;
            }
            // Import codes 610 to 614. Code 611 reads the "terms" knowledge, and all the others
            // read "products".
            if (requestCode == 610 || requestCode == 611 || requestCode == 612 || requestCode == 613 || requestCode == 614) {
                // statusText holds the account key recorded when the picker was opened. An import
                // runs only if the same account is still active.
                String accountKey = product.statusText;
                if (!accountKey.isEmpty() && accountKey.equals(product.session.accountKey())) {
                    // Only one import runs at a time; further picks are refused while busy.
                    if (product.busy) {
                        product.showToast("正在处理文件，请稍候");
                        return;
                    }
                    product.busy = true;
                    // Incrementing the panel generation gives this import a sequence number. The
                    // pending field target is taken and cleared.
                    long importSeq = product.generation += 1L;
                    String field = product.pendingImportText;
                    product.pendingImportText = "";
                    long revision;
                    try {
                        // The current knowledge revision is read before importing and passed to
                        // the import task. A read failure releases the busy flag.
                        revision = product.session.readKnowledge(requestCode == 611 ? "terms" : "products").optLong("revision");
                    } catch (Exception readError) {
                        product.busy = false;
                        product.showToast("资料无法读取，请重新打开");
                        return;
                    }
                    new Thread(new DocumentImportTask(product, accountKey, requestCode, field, document, importSeq, revision), "knowledge-file").start();
                    return;
                }
                product.showToast("账号已变化，请重新选择文件");
            }
        }
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is FEATURE_NO_TITLE. Soft input mode 16 makes the window resize for the
        // keyboard.
        requestWindowFeature(1);
        getWindow().setSoftInputMode(16);
        // Until onboarding is complete the app opens on WELCOME. A saved page, when present, still
        // takes precedence.
        if (!getPreferences(0).getBoolean("onboardingComplete", false)) {
            currentPage = ScreenRoute.WELCOME;
        }
        // The saved ordinal is used only when it lies within ScreenRoute's range.
        if (savedInstanceState != null) {
            int page = savedInstanceState.getInt("page", 0);
            if (page >= 0 && page < ScreenRoute.values().length) {
                currentPage = ScreenRoute.values()[page];
            }
        }
        LinearLayout root = newVerticalLayout();
        root.setBackgroundColor(-724501);
        // 8 is IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, which keeps the whole layout out of
        // autofill.
        root.setImportantForAutofill(8);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            AndroidCompatHelper.makeLayoutCaptureImportant(root);
        }
        // Banner area on top, the page frame taking the remaining height, and the bottom
        // navigation last.
        messageContainer = newVerticalLayout();
        root.addView(messageContainer, new LinearLayout.LayoutParams(-1, -2));
        contentFrame = new FrameLayout(this);
        root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        bottomNav = new LinearLayout(this);
        bottomNav.setPadding(dp(20), dp(8), dp(20), dp(8));
        bottomNav.setBackgroundColor(-262);
        startNavButton = LiveTranslatorUtils.createTextButton(this, "翻译", new MainActivityClickListener(this, 3));
        startNavButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_mic, 0, 0);
        startNavButton.setTextSize(14.0f);
        startNavButton.setMinHeight(LiveTranslatorUtils.dp(this, 64));
        mineNavButton = LiveTranslatorUtils.createTextButton(this, "我的", new MainActivityClickListener(this, 4));
        mineNavButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_user, 0, 0);
        mineNavButton.setTextSize(14.0f);
        mineNavButton.setMinHeight(LiveTranslatorUtils.dp(this, 64));
        bottomNav.addView(startNavButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        bottomNav.addView(mineNavButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        root.addView(bottomNav, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        if (sdk >= 30) {
            AndroidCompatHelper.disableDecorFitting(getWindow());
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                AndroidCompatHelper.applySystemBarsAppearance(insetsController);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(10000);
        }
        root.setOnApplyWindowInsetsListener(new WindowInsetsPadder());
        root.requestApplyInsets();
        // Builds and shows the initial page.
        navigateTo(currentPage);
        // On API 33+ back is also registered with the OnBackInvokedDispatcher so it reaches
        // handleBack.
        if (sdk >= 33) {
            BackInvokeHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedListener(this));
        }
    }

    @Override
    public final void onDestroy() {
        clearFormFields(false);
        clearSecondaryFields(false);
        if (productController != null) {
            productController.closeAll();
        }
        if (hostedController != null) {
            hostedController.reset();
        }
        if (memberToolsController != null) {
            memberToolsController.resetState();
        }
        if (voicePreviewController != null) {
            voicePreviewController.resetVoice();
        }
        clearPendingRequests();
        if (rechargeController != null) {
            rechargeController.destroy();
            rechargeController.destroyed = true;
        }
        // Unbinds only if binding succeeded. sessionService is then dropped so late callbacks find
        // it null.
        if (bound) {
            unbindService(serviceConnection);
        }
        bound = false;
        sessionService = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedValues) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedValues);
        // Acts only if still started, on the PERMISSION page, with the same account. It moves to
        // LIVE, opens the start options, and adds a settings banner when the microphone was
        // denied.
        if (requestCode == 103) {
            if (started && currentPage == ScreenRoute.PERMISSION && sessionService != null && permissionSessionKey.equals(sessionService.accountKey())) {
                navigateTo(ScreenRoute.LIVE);
                showStartOptions();
                if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    showAction("需要麦克风才能翻译", -4959457, "去设置", new NavigationTask(this, 11));
                }
            }
        } else if (requestCode == 102) {
            // The parked request is taken and cleared before any check, so it is answered exactly
            // once.
            JSONObject payload = pendingPayload;
            String sessionTag = pendingSessionTag;
            String sessionId = pendingSessionId;
            ScreenRoute page = pendingPage;
            ServiceResultCallback callback = pendingCallback;
            pendingPayload = null;
            pendingCallback = null;
            pendingSessionId = null;
            pendingSessionTag = null;
            if (callback != null) {
                // The request is stale if the activity stopped, the user logged out, the page
                // changed or the account switched. A stale request is failed with
                // MEMBERSHIP_REQUEST_STALE.
                if (!started || sessionService == null || sessionState == null || !sessionState.loggedIn || currentPage != page || !sessionService.accountKey().equals(sessionId)) {
                    callback.onResult("未开始同传，请检查账号", TranslationRouteUtils.failureJson("MEMBERSHIP_REQUEST_STALE"), false);
                } else if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    callback.onResult("需要麦克风权限", TranslationRouteUtils.failureJson("MICROPHONE_PERMISSION_REQUIRED"), false);
                } else {
                    sessionService.startSession(callback, sessionTag, payload);
                }
            }
        } else if (requestCode == 101) {
            // Only the permission the mode needs decides the outcome: camera for mode 3,
            // microphone otherwise. A denied notification permission does not block the start.
            int mode = pendingMode;
            if (mode != 1) {
                String callPermission = "android.permission.RECORD_AUDIO";
                // When granted, startPendingMode runs the start and resets pendingMode itself.
                if (checkSelfPermission(mode == 3 ? "android.permission.CAMERA" : callPermission) == 0) {
                    startPendingMode();
                    return;
                }
                if (pendingMode == 3) {
                    callPermission = "摄像头";
                } else {
                    callPermission = "麦克风";
                }
                // On denial the pending start is dropped and a dialog offers the system settings,
                // naming the denied camera or microphone.
                pendingMode = 1;
                refreshUi();
                new AlertDialog.Builder(this).setTitle(callPermission + "权限未开启").setMessage("需要" + callPermission + "权限才能开始该功能。你可以再次点击开始，或前往系统设置开启。").setPositiveButton("系统设置", new ActionDialogListener(this, 5)).setNegativeButton("稍后", null).show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rechargeController != null && currentPage == ScreenRoute.RECHARGE) {
            rechargeController.onResume();
        }
        if (currentPage == ScreenRoute.LIVE) {
            refreshAccountState();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Stores the page as its enum ordinal, so reordering ScreenRoute constants would restore a
        // different page after recreation.
        outState.putInt("page", currentPage.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        if (!bound) {
            try {
                // bindService returns false when the service cannot be bound. SecurityException
                // and IllegalStateException are caught and shown as a banner.
                bound = bindService(new Intent(this, SessionService.class), serviceConnection, 1);
                if (!bound) {
                    showMessage("服务未连接，请关闭应用后重新打开。");
                }
            } catch (SecurityException | IllegalStateException e) {
                bound = false;
                showMessage("应用服务无法连接，请关闭应用后重新打开。");
            }
        } else if (sessionService != null) {
            // onStop sets the listener to null, so it is restored here before status is
            // republished.
            sessionService.listener = new ActivityHolder(this);
            sessionService.publishStatus();
            navigateTo(currentPage);
        }
        refreshUi();
    }

    @Override
    public final void onStop() {
        started = false;
        clearPendingRequests();
        if (rechargeController != null) {
            rechargeController.destroy();
        }
        pendingMode = 1;
        // Inputs on the account page survive going to the background (not finishing), as its hint
        // text promises. Every other page loses them.
        boolean preserveAccount = currentPage == ScreenRoute.ACCOUNT && !isFinishing();
        clearFormFields(preserveAccount);
        clearSecondaryFields(preserveAccount);
        // The chat panel's pending line and text fields are cleared, and its pending work is
        // cancelled.
        if (chatController != null) {
            SessionService chatService = chatController.session;
            chatService.pendingLine = "";
            chatService.publishStatus();
            LiveCommentPanel.clearEditTexts(chatController.root);
            chatController.cancelPending();
        }
        if (productController != null) {
            productController.closeAll();
        }
        if (hostedController != null) {
            hostedController.goBack();
        }
        if (memberToolsController != null) {
            memberToolsController.completePending();
        }
        handler.removeCallbacksAndMessages(null);
        // The service preview is stopped and the camera preview detached. A failed detach on a
        // controller that is not yet released raises a warning through its UI sink.
        if (sessionService != null) {
            sessionService.stopPreview();
            LiveStreamController controller = sessionService.externalOutput;
            if (controller != null) {
                if (!controller.detachPreview() && !controller.released) {
                    controller.uiSink.onError("摄像头预览未正常关闭，请检查直播状态。");
                }
            }
            // Dropping the listener stops status updates from reaching this stopped activity.
            sessionService.listener = null;
            sessionService.publishStatus();
        }
        previewShown = false;
        super.onStop();
    }

    /**
     * Buttons share the row equally, with an 8dp start margin on every button except the first.
     */
    public final LinearLayout buttonRow(Button... buttons) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        for (Button button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (row.getChildCount() > 0) {
                params.setMarginStart(dp(8));
            }
            row.addView(button, params);
        }
        return row;
    }

    /**
     * Adds a label linked to the input by generated id for accessibility, then a single-line field
     * capped at maxLength characters.
     */
    public final EditText addInputField(int maxLength, LinearLayout parent, String labelText, String hint, boolean secret) {
        TextView label = addLabel(parent, labelText);
        EditText input = new EditText(this);
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        input.setTextSize(18.0f);
        input.setTextColor(-14409185);
        input.setHintTextColor(-9738401);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setMinHeight(dp(56));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Secret fields use text with the password variation (128|1); others use text with no
        // suggestions (524288|1), which keeps the keyboard from learning what is typed.
        input.setInputType((secret ? 128 : 524288) | 1);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The field is excluded from autofill; on API 30+ a helper adjusts its content-capture
        // setting.
        input.setImportantForAutofill(8);
        if (Build.VERSION.SDK_INT >= 30) {
            AndroidCompatHelper.makeTextCaptureImportant(input);
        }
        // Saving and freezing are disabled so typed text, including passwords, is not stored in
        // saved instance state and restored after recreation.
        input.setSaveEnabled(false);
        input.setSaveFromParentEnabled(false);
        input.setFreezesText(false);
        // 16777221 combines IME_FLAG_NO_PERSONALIZED_LEARNING with IME_ACTION_NEXT.
        input.setImeOptions(16777221);
        addWithTopMargin(parent, input, 4);
        return input;
    }

    /**
     * Bold heading with a 16dp top margin, marked as an accessibility heading.
     */
    public final void addSectionTitle(LinearLayout parent, String text, int size) {
        TextView title = LiveTranslatorUtils.createTextView(this, text, size, -14409185);
        title.setTypeface(Typeface.DEFAULT, 1);
        title.setAccessibilityHeading(true);
        addWithTopMargin(parent, title, 16);
    }

    /**
     * Hides the keyboard for the focused view and clears focus. It does nothing when no view has
     * focus.
     */
    public final void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
    }

    /**
     * Adds a 16sp label with a 20dp top margin and returns it so addInputField can link it to its
     * input.
     */
    public final TextView addLabel(LinearLayout parent, String text) {
        TextView label = LiveTranslatorUtils.createTextView(this, text, 16, -9738401);
        addWithTopMargin(parent, label, 20);
        return label;
    }

    /**
     * Checks the membership server address and runs the service's URL task on its I/O executor,
     * tagged with authEpoch. Failures, including a busy account, are reported through
     * ResponseHandler code 6.
     */
    public final void checkServerUrl() {
        if (sessionService == null) {
            return;
        }
        String input = getServerUrl();
        if (input.isEmpty()) {
            showMessage("登录服务暂不可用，请稍后重试或联系客服。");
            return;
        }
        SessionService service = sessionService;
        ResponseHandler callback = new ResponseHandler(this, 6);
        if (service.store != null && !service.status.accountBusy) {
            String normalizedUrl;
            try {
                // The trimmed address must survive normalizeServiceUrl; any exception is reported
                // as an invalid HTTPS address.
                normalizedUrl = MembershipApiClient.normalizeServiceUrl(input.trim());
            } catch (Exception e) {
                service.notifyResult(callback, false, "请先填写有效的 HTTPS 会员服务地址", null);
                return;
            }
            long generation = service.authEpoch;
            // The normalized URL, not the raw input, is handed to the task.
            service.ioExecutor.execute(new SessionTask5(service, normalizedUrl, generation, callback));
            return;
        }
        service.notifyResult(callback, false, "正在处理其他账号操作，请稍候", null);
    }

    /**
     * Labels the easy-start mode. Any mode other than trial, external or stream, and a
     * disconnected service, get the "choose a mode" prompt.
     */
    public final String getModeLabel() {
        String mode = sessionService == null ? "" : sessionService.easyStartSettings().optString("mode");
        if ("trial".equals(mode)) {
            return "先试一试 · 只看字幕";
        }
        if ("external".equals(mode)) {
            return "两台手机";
        }
        if ("stream".equals(mode)) {
            return "本机推流";
        }
        return "选择开播方式";
    }
}
