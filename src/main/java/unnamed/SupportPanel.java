/*
 * Builds one account's support screens (menu, membership checkout, order details, tickets and
 * refunds) inside a single FrameLayout and guards their background requests. Every page starts
 * with beginPage, which bumps sessionEpoch, clears busy, sensitive data, the pending action, any
 * payment poller and any dialog, and then lays out a scrolling column with an optional back
 * button, a title and a status line. A request records the epoch and bound account, sets busy,
 * disables the whole view tree, shows a progress message and hands a PanelResponseHandler to the
 * service. Callbacks receive the recorded epoch and account, and isCurrentAccount fails once the
 * page or signed-in account has changed.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportPanel {
    /**
     * Each code array lines up by index with the label array below it, and the pickers show only
     * the labels, so keep both arrays the same length and order.
     */
    public static final String[] categoryCodes = {"PAYMENT_MEMBERSHIP", "ACCOUNT_LOGIN", "TRANSLATION_API", "FEATURE", "OTHER"};
    public static final String[] categoryLabels = {"付款与会员", "账号与登录", "翻译接口", "功能使用", "其他问题"};
    public static final String[] reasonCodes = {"DUPLICATE_PAYMENT", "PAID_NOT_ACTIVATED", "SOFTWARE_UNUSABLE", "PERSONAL_REASON", "OTHER"};
    public static final String[] reasonLabels = {"重复付款", "付款后未开通", "软件无法使用", "个人原因", "其他原因"};
    public final MainActivity activity;
    public final SessionService sessionService;
    public final ActivityHolder account;
    /**
     * Read once at construction. isSessionValid compares it with the service's current key, so
     * after a sign-out or account switch every guarded action on this panel is refused.
     */
    public final String boundAccountId;
    public final FrameLayout contentFrame;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page generation counter. It is incremented by beginPage and resetState, so an epoch recorded
     * by earlier async work stops matching.
     */
    public int sessionEpoch;
    /**
     * Set before a request is sent; while it is true, runAsyncAction refuses new work.
     */
    public boolean busy;
    public boolean showBack;
    public Runnable backAction;
    public TextView statusView;
    public PaymentQrView paymentPoller;
    public String draftNote = "";
    public String draftContact = "";
    public int draftIndex;
    public AlertDialog dialog;
    public byte[] sensitiveBytes;
    public Bitmap qrBitmap;
    public JsonResultTask pendingAction;
    /**
     * Holds version|url of an agreement. Only resetState clears it, so it survives page changes
     * made through beginPage.
     */
    public String agreementKey = "";

    public SupportPanel(MainActivity activity, SessionService sessionService, ActivityHolder account) {
        this.contentFrame = new FrameLayout(activity);
        this.activity = activity;
        this.sessionService = sessionService;
        this.account = account;
        // Must be set before showMenu, which branches on whether this value is empty.
        this.boundAccountId = sessionService.accountKey();
        showMenu();
    }

    public final void setStatusMessage(String message) {
        if (this.statusView != null) {
            this.statusView.setText(message);
        }
    }

    // True only while the page that started the request is still shown for the same signed-in account.
    public final boolean isCurrentAccount(int epoch, String accountId) {
        if (epoch != this.sessionEpoch) {
            return false;
        }
        return isSessionValid(accountId);
    }

    /**
     * Runs with the epoch and account recorded when the save began, so the message appears only if
     * that same page and account are still current.
     */
    public static void onReportSaved(SupportPanel panel, String accountId, int epoch, boolean saved) {
        if (panel.isCurrentAccount(epoch, accountId)) {
            panel.setStatusMessage(saved ? "问题报告已保存。" : "报告保存失败，请重新选择位置。");
        }
    }

    /**
     * Unlike beginPage, this also clears the drafts and agreementKey, and it leaves the frame
     * empty with no page.
     */
    public final void resetState() {
        this.sessionEpoch++;
        this.busy = false;
        this.backAction = null;
        this.pendingAction = null;
        this.agreementKey = "";
        this.draftIndex = 0;
        this.draftNote = "";
        this.draftContact = "";
        this.clearSensitiveData();
        if (this.paymentPoller != null) {
            this.paymentPoller.close();
            this.paymentPoller = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.contentFrame.removeAllViews();
        // With statusView null, setStatusMessage does nothing until the next beginPage.
        this.statusView = null;
    }

    public final LinearLayout beginPage(String title, Runnable backAction, boolean showBack) {
        // The epoch is bumped first, so every response recorded under the old page now fails
        // isCurrentAccount.
        this.sessionEpoch++;
        this.busy = false;
        this.clearSensitiveData();
        this.pendingAction = null;
        if (this.paymentPoller != null) {
            this.paymentPoller.close();
            this.paymentPoller = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.backAction = backAction;
        this.showBack = showBack;
        this.contentFrame.removeAllViews();
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        LinearLayout pageLayout = new LinearLayout(activity);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setPadding(this.dp(20), this.dp(16), this.dp(20), this.dp(24));
        scrollView.addView(pageLayout);
        this.contentFrame.addView(scrollView);
        // The menu passes null here, so it has no back button.
        if (backAction != null) {
            addButton(pageLayout, "返回", new PageActionRunner(this, 4));
        }
        addText(pageLayout, title, 26);
        // This status line is where setStatusMessage and the request flow write their messages.
        this.statusView = addText(pageLayout, "", 16);
        this.statusView.setAccessibilityLiveRegion(1);
        return pageLayout;
    }

    public final void showMenu() {
        LinearLayout pageLayout = beginPage("会员与帮助", null, false);
        // With no bound account, only a sign-in prompt is shown and no actions are offered.
        if (this.boundAccountId.isEmpty()) {
            addText(pageLayout, "请先登录账号，再查看订单或提交问题。", 18);
        } else {
            addText(pageLayout, "选择本次要办理的事项。", 18);
            addButton(pageLayout, "套餐与订单", new PageActionRunner(this, 8));
            addButton(pageLayout, "我的工单", new PageActionRunner(this, 9));
            addButton(pageLayout, "会员退款", new PageActionRunner(this, 10));
            addButton(pageLayout, "导出问题报告", new PageActionRunner(this, 11));
        }
    }

    public final void showMembershipConfirm(JSONObject config, JSONObject plan) {
        LinearLayout pageLayout = beginPage("确认会员套餐", new PageActionRunner(this, 5), true);
        // Assigned after beginPage, because beginPage resets pendingAction to null;
        // completePending later runs it if the session still matches.
        this.pendingAction = new JsonResultTask(this, config, plan, 1);
        String agreementVersion = config.optString("membership_agreement_version", "");
        String agreementUrl = config.optString("membership_agreement_url", "");
        addText(pageLayout, SupportPanel.truncateText(80, plan.optString("display_name")) + "\n¥"
                + SupportPanel.formatCents(plan.optLong("price_cents")) + " / "
                + plan.optInt("duration_days") + " 天", 22);
        ArrayList<String> providers = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        JSONArray configuredProviders = config.optJSONArray("payment_providers");
        for (int i = 0; configuredProviders != null && i < configuredProviders.length(); ++i) {
            JSONObject provider = configuredProviders.optJSONObject(i);
            // Skips an entry unless "available" holds the JSON boolean true; a missing key or the
            // string "true" does not count.
            if (provider == null || !Boolean.TRUE.equals(provider.opt("available"))) continue;
            String code = provider.optString("code");
            if (!"WECHAT".equals(code) && !"ALIPAY".equals(code)) continue;
            providers.add(code);
            // providers and labels are filled together, so a spinner position indexes the matching
            // provider code.
            labels.add("WECHAT".equals(code) ? "微信支付" : "支付宝");
        }
        // Checkout needs at least one usable provider, a non-empty agreement version and an
        // agreement URL that passes isTrustedAgreementUrl.
        if (providers.isEmpty() || agreementVersion.isEmpty() || !isTrustedAgreementUrl(agreementUrl)) {
            addText(pageLayout, "支付渠道或会员协议暂不可用，请稍后重新加载套餐。", 18);
            return;
        }
        Spinner providerPicker = addSpinner(pageLayout, "付款方式", labels.toArray(new String[0]));
        // Changing either the version or the URL gives a different key, so an agreement read
        // earlier counts only if both are unchanged.
        String agreementFingerprint = agreementVersion + "|" + agreementUrl;
        // A one-element array, so UiTask and OrderTask share one mutable read flag.
        boolean[] agreementRead = {agreementFingerprint.equals(agreementKey)};
        addButton(pageLayout, "阅读会员服务协议（" + SupportPanel.truncateText(40, agreementVersion) + "）",
                new UiTask(this, agreementUrl, agreementRead, agreementFingerprint, 9));
        CheckBox agreementCheck = addCheckBox(pageLayout, "我已阅读并同意此版本的会员服务协议");
        addButton(pageLayout, "生成待付款订单", new OrderTask(this, agreementRead, agreementCheck,
                plan, providers, providerPicker, agreementVersion));
    }

    // Only plain https links without user info, query or fragment are accepted.
    private boolean isTrustedAgreementUrl(String url) {
        try {
            // A string that URI cannot parse throws, and the catch turns that into false.
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final Spinner addSpinner(LinearLayout parent, String label, String[] options) {
        addText(parent, label, 16);
        Spinner spinner = new Spinner(activity);
        ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this, activity, options, 1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        parent.addView(spinner);
        return spinner;
    }

    public final void showOrder(JSONObject status) {
        // beginPage has already closed any earlier payment poller, so at most one exists after
        // this page is built.
        LinearLayout pageLayout = beginPage("会员订单详情", new PageActionRunner(this, 6), false);
        try {
            // The order is checked before any of its fields are shown; if the check throws, the
            // page keeps only the title and a message.
            MembershipApiClient.validatePackageOrder(status);
        } catch (Exception e) {
            this.setStatusMessage("订单信息不完整，请返回刷新。");
            return;
        }
        addText(pageLayout, SupportPanel.truncateText(80, status.optString("plan_name")) + " · ¥"
                + SupportPanel.formatCents(status.optLong("amount_cents")), 22);
        addText(pageLayout, "状态：" + SupportPanel.statusLabel(status.optString("status"))
                + "\n订单号：" + status.optString("order_no"), 18);
        // A payment poller view is attached only to orders that are still pending.
        if ("PENDING".equals(status.optString("status"))) {
            this.paymentPoller = new PaymentQrView(activity, status);
            pageLayout.addView(this.paymentPoller.container);
            addText(pageLayout, "完成付款后，请刷新订单状态确认到账。", 16);
        }
        addButton(pageLayout, "刷新订单状态", new SupportPanelActionTask(this, status, 5));
    }

    public final void showNewTicket() {
        LinearLayout pageLayout = beginPage("新建工单", new PageActionRunner(this, 9), true);
        Spinner categoryPicker = addSpinner(pageLayout, "问题类型", categoryLabels);
        EditText descriptionInput = addTextInput(pageLayout, "请描述现象、发生时间和操作步骤（10–2000 字）");
        addText(pageLayout, "请勿填写密码、验证码、接口密钥或支付凭据。图片可在工单创建后单独选择并确认上传。", 16);
        // The 2000 limit comes from the input's length filter, while the 10-character minimum in
        // the prompt is not enforced by this page.
        addButton(pageLayout, "提交工单", new DeferredAction(this, descriptionInput, categoryPicker, 5));
    }

    public final void showTicketDetail(String ticketId) {
        LinearLayout pageLayout = beginPage("工单详情", new PageActionRunner(this, 9), false);
        TicketRenderer renderer = new TicketRenderer(this, pageLayout, 0);
        if (this.busy || !this.isSessionValid(this.boundAccountId)) {
            this.setStatusMessage("请先登录，或等待当前操作完成。");
            return;
        }
        // Repeats runAsyncAction's guard and locking inline, passing a TicketRenderer as the
        // continuation.
        int epoch = this.sessionEpoch;
        this.busy = true;
        setEnabledRecursive(this.contentFrame, false);
        this.statusView.setText("正在处理…");
        PanelResponseHandler handler = new PanelResponseHandler(this, this.boundAccountId, epoch, renderer);
        this.sessionService.submitAccountAction(handler, new ApiOperationTask(5, ticketId));
    }

    public final EditText addTextInput(LinearLayout parent, String label) {
        addText(parent, label, 16);
        EditText input = new EditText(activity);
        input.setTextSize(18);
        input.setMinHeight(this.dp(150));
        input.setInputType(131073);
        input.setGravity(48);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        input.setImportantForAutofill(2);
        parent.addView(input);
        return input;
    }

    public final void showRefundProgress() {
        LinearLayout pageLayout = beginPage("退款进度", new PageActionRunner(this, 10), false);
        addButton(pageLayout, "刷新退款进度", new PageActionRunner(this, 2));
        TicketRenderer renderer = new TicketRenderer(this, pageLayout, 3);
        if (this.busy || !this.isSessionValid(this.boundAccountId)) {
            this.setStatusMessage("请先登录，或等待当前操作完成。");
            return;
        }
        // Uses the same inline guard-and-lock steps as showTicketDetail, for the refund progress
        // request.
        int epoch = this.sessionEpoch;
        this.busy = true;
        setEnabledRecursive(this.contentFrame, false);
        this.statusView.setText("正在处理…");
        this.sessionService.submitAccountAction(new PanelResponseHandler(this, this.boundAccountId, epoch, renderer), new RequestHandler2(22));
    }

    public final void showRefundReason(JSONObject order) {
        LinearLayout pageLayout = beginPage("退款原因", new PageActionRunner(this, 1), true);
        addText(pageLayout, "订单：" + order.optString("order_no"), 18);
        Spinner reasonPicker = addSpinner(pageLayout, "选择原因", reasonLabels);
        addButton(pageLayout, "查看退款预览", new DeferredAction(this, reasonPicker, order, 8));
    }

    public final void showConfirmDialog(String title, String message, Runnable action) {
        // The epoch and account are recorded when the dialog opens and given to
        // ConditionalClickListener for when the user confirms.
        final int openedEpoch = this.sessionEpoch;
        final String openedAccount = this.boundAccountId;
        if (!this.isSessionValid(openedAccount)) {
            this.setStatusMessage("账号已变化，请重新打开此页。");
            return;
        }
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null).setPositiveButton("确认", new ConditionalClickListener(this, openedAccount, openedEpoch, action)).create();
        // The dialog is kept in a field, so beginPage, resetState and completePending can dismiss
        // it.
        dialog.show();
        // The buttons and message view are looked up after show(), once the dialog's views exist.
        Button positive = dialog.getButton(-1);
        Button negative = dialog.getButton(-2);
        positive.setTextSize(18);
        negative.setTextSize(18);
        TextView text = dialog.findViewById(android.R.id.message);
        if (text != null) {
            text.setTextSize(18);
        }
    }

    public final boolean isSessionValid(String openedAccount) {
        // All three must hold: a non-empty account, equal to the one bound at construction, and
        // still the service's current key.
        return !openedAccount.isEmpty() && openedAccount.equals(this.boundAccountId)
                && openedAccount.equals(this.sessionService.accountKey());
    }

    /**
     * This is the shared entry point for requests, and it refuses to start while busy or signed
     * out.
     */
    public final void runAsyncAction(SupportPanelOperation operation, Consumer continuation) {
        if (this.busy || !this.isSessionValid(this.boundAccountId)) {
            this.setStatusMessage("请先登录，或等待当前操作完成。");
            return;
        }
        // Epoch and account are recorded before any work begins, so the handler can tell later
        // whether its page is still shown.
        int epoch = this.sessionEpoch;
        String account = this.boundAccountId;
        this.busy = true;
        setEnabledRecursive(this.contentFrame, false);
        this.statusView.setText("正在处理…");
        // The operation gets the handler and is responsible for starting the service call.
        operation.onResult(new PanelResponseHandler(this, account, epoch, continuation));
    }

    public final void completePending() {
        JsonResultTask continuation = null;
        // The pending action runs only for the same signed-in account; otherwise control returns
        // to the menu.
        if (this.isSessionValid(this.boundAccountId)) {
            continuation = this.pendingAction;
        }
        this.clearSensitiveData();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = null;
        if (continuation != null) {
            continuation.run();
        } else {
            this.showMenu();
        }
    }

    public final void clearSensitiveData() {
        if (this.sensitiveBytes != null) {
            // The array is overwritten with zeros before the reference is dropped.
            Arrays.fill(this.sensitiveBytes, (byte) 0);
        }
        this.sensitiveBytes = null;
        if (this.qrBitmap != null) {
            // The bitmap is recycled before its reference is cleared.
            this.qrBitmap.recycle();
            this.qrBitmap = null;
        }
    }

    public final int dp(int value) {
        // Scales by screen density and rounds; at density 2.75, dp(20) gives 55 and dp(48) gives
        // 132.
        return Math.round((float) value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final CheckBox addCheckBox(LinearLayout parent, String label) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(label);
        checkBox.setTextSize(18);
        checkBox.setMinHeight(this.dp(48));
        parent.addView(checkBox);
        return checkBox;
    }

    public final void addButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(18);
        button.setAllCaps(false);
        button.setMinHeight(this.dp(48));
        button.setTextColor(-15312992);
        button.setOnClickListener(new RunnableClickListener(action, 3));
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    public final TextView addText(LinearLayout parent, String text, int sizeSp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(-15127234);
        textView.setPadding(0, this.dp(8), 0, this.dp(8));
        parent.addView(textView);
        return textView;
    }

    /**
     * Disables or enables a view and all of its descendants; requests use it to lock the page
     * while waiting.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                SupportPanel.setEnabledRecursive(((ViewGroup) view).getChildAt(index), enabled);
            }
        }
    }

    public static String statusLabel(String status) {
        // Unknown statuses fall back to a prompt to refresh, and REJECTED and DENIED share one
        // label.
        return switch (status) {
            case "PENDING" -> "等待处理";
            case "PAID" -> "已付款";
            case "WAITING_USER" -> "等待你补充";
            case "REVIEW" -> "审核中";
            case "PROCESSING" -> "处理中";
            case "APPROVED" -> "已批准";
            case "REJECTED", "DENIED" -> "未通过";
            case "WITHDRAWN" -> "已撤回";
            case "SUCCEEDED" -> "已完成";
            case "REFUNDED" -> "已退款";
            case "CLOSED" -> "已关闭";
            case "EXPIRED" -> "已过期";
            case "PAYMENT_CREATE_FAILED" -> "付款码生成失败";
            default -> "请刷新确认";
        };
    }

    public static String formatCents(long cents) {
        // Treats the value as hundredths: 1999 becomes "19.99", 5 becomes "0.05", and -150 becomes
        // "-1.50", never in exponent form.
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * Returns "" for null. Otherwise it cuts to max chars first and then removes ASCII control
     * characters other than newline, so the result can be shorter than max.
     */
    public static String truncateText(int max, String value) {
        if (value == null) {
            return "";
        }
        String limited = value.substring(0, Math.min(value.length(), max));
        return limited.replaceAll("[\\p{Cntrl}&&[^\\n]]", "");
    }
}
