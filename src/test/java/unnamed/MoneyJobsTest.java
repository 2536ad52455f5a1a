/*
 * Exercises the app's money and support flows against the server run by AppHost. signIn registers
 * a user and logs in through the real SessionService. Job tests then walk the pages by visible
 * labels and MainActivityClickListener codes, while rule tests call service.walletRequest directly
 * through wallet. Helpers chain: confirmHostedStart sets membership, wallet credit, permissions
 * and a tone source before confirming the cost dialog; startHostedTranslation waits for
 * translation to run; recoverUnconfirmedStart and openSessionRecords reach the session records.
 * All waiting goes through await, which idles the main looper and polls every 20 ms until a
 * deadline, failing with the screen text and service status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Money and support jobs past the first order (payment arriving, wallet and membership refunds,
 * hosted session records, tail charges and recovery, the problem report) and the rules they rest
 * on. Payment is outside the stand-in: only this test code marks an order paid (payLatestOrder).
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * One account per test, created in signIn and named again whenever the server is told to pay,
     * credit or set membership.
     */
    static final String PHONE = "13800138016";
    static final String PASSWORD = "secret123";

    final AppHost host = new AppHost();
    MainActivity activity;
    SessionService service;

    @Before
    public void signIn() throws Exception {
        activity = host.start();
        service = activity.sessionService;
        // The account exists on the server before login. The wait needs both a non-empty account
        // key and accountBusy cleared, so no test starts while login is still in progress.
        host.register(PHONE, PASSWORD);
        service.login(host.server.baseUrl(), PHONE, PASSWORD);
        await(() -> !service.accountKey().isEmpty() && !service.status.accountBusy);
    }

    @After
    public void stop() {
        // The tone source set in confirmHostedStart is static in ShadowAudioRecord. Clearing it
        // keeps it out of later tests.
        ShadowAudioRecord.clearSource();
        host.stop();
    }

    // ---- jobs ----

    @Test
    public void rechargePageChecksByItselfAndShowsThePaymentOnceItArrives() {
        createRechargeOrder();
        assertTrue(screen().contains("付款后自动查询，最长等待 1 分钟。"));
        // The payment code can be copied for the payment app.
        find("复制付款码内容").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Only the prefix of the copied payment content is asserted.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("stub-unpaid://wechat/"));
        // The server marks the order paid without the page being told. Three seconds of looper
        // time let one automatic check fire, and await covers that request's trip through the I/O
        // thread.
        host.server.payLatestOrder(PHONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The expected balance is formatted by BillingPanel.formatMicros, exactly as the page
        // formats it.
        await(() -> screen().contains("已到账，余额 ¥" + BillingPanel.formatMicros("50000000")));
    }

    @Test
    public void paidWalletCreditIsRefundedAndTheRefundWithdrawnFromTheBillingRecords() {
        createRechargeOrder();
        host.server.payLatestOrder(PHONE);
        find("查看已有记录").performClick();
        await(() -> screen().contains("余额与充值记录"));
        find("余额与充值记录").performClick();
        await(() -> screen().contains("可用余额：¥" + BillingPanel.formatMicros("50000000")));
        // The form's first EditText takes an amount in yuan. Typing 10 shows later as formatMicros
        // of 10000000 in the review line.
        find("申请模型余额退款").performClick();
        ((EditText) BillingSupportTest.first(activity.getWindow().getDecorView(), EditText.class)).setText("10");
        find("查看服务器退款预览").performClick();
        // The title is matched so that an earlier dialog still showing cannot satisfy the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "确认冻结余额并申请退款？".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> shown("模型余额退款"));
        // Once confirmed, the refund is listed under its kind, and opening that entry gives access
        // to the withdraw action.
        find("模型余额退款").performClick();
        String review = SupportPanel.statusLabel("REVIEW") + " · ¥" + BillingPanel.formatMicros("10000000");
        // The withdraw action shows only while the refund is in review; the final wait checks it
        // is gone once withdrawn.
        await(() -> screen().contains(review) && screen().contains("撤回此申请"));
        find("撤回此申请").performClick();
        // Withdrawing also asks for confirmation.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains(SupportPanel.statusLabel("WITHDRAWN") + " · ¥") && !screen().contains("撤回此申请"));
    }

    @Test
    public void bundleBoughtInTheBillingRecordsHasItsMembershipPartRefundedSeparately() {
        // Code 16 is the recharge entry used by createRechargeOrder. Here the test follows its
        // records link to the package list instead.
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("充值与消费记录"));
        find("充值与消费记录").performClick();
        await(() -> screen().contains("余额与充值记录"));
        find("余额与充值记录").performClick();
        await(() -> screen().contains("充值套餐与协议"));
        find("充值套餐与协议").performClick();
        await(() -> screen().contains("选择此套餐"));
        last("选择此套餐").performClick(); // the bundle: credit plus 30 days of membership
        ((CheckBox) BillingSupportTest.first(activity.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        // The first CheckBox on screen is ticked before the order is created.
        find("创建付款订单").performClick();
        await(() -> screen().contains("待付款") && screen().contains("使用微信扫码付款"));
        host.server.payLatestOrder(PHONE);
        // On this records path the result is fetched by pressing the update button, not by the
        // automatic check.
        find("向支付平台更新付款结果").performClick();
        await(() -> screen().contains("已付款"));
        find("申请组合套餐会员部分退款").performClick();
        find("查看会员部分退款预览").performClick();
        // Only the membership part (29 yuan of 129) is offered, after a confirmation.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The preview message must carry formatCents(2900), the membership part only.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("预计现金退款 ¥" + BillingPanel.formatCents(2900)));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> shown("组合套餐会员退款"));
        find("组合套餐会员退款").performClick();
        // The review line shows the same cents amount as the preview.
        await(() -> screen().contains(SupportPanel.statusLabel("REVIEW") + " · ¥" + BillingPanel.formatCents(2900)));
    }

    @Test
    public void paidPlanOrderIsPreviewedRefundedAndTheRefundWithdrawn() {
        createPlanOrder();
        host.server.payLatestOrder(PHONE);
        find("返回").performClick();
        // The first back waits for the order list to finish refreshing before the next two backs
        // lead on to the membership refund entry.
        await(() -> screen().contains("刷新订单列表") && !screen().contains("正在处理"));
        find("返回").performClick();
        find("返回").performClick();
        find("会员退款").performClick();
        find("选择订单申请退款").performClick();
        String order = " · ¥" + SupportPanel.formatCents(3900);
        await(() -> screen().contains(order));
        // Orders end with their price, and last picks the final visible entry with that ending.
        last(order).performClick();
        find("查看退款预览").performClick();
        await(() -> screen().contains("预览退款金额：¥" + SupportPanel.formatCents(3900)));
        // Submitting needs the box ticked and the dialog confirmed.
        find("提交退款申请").performClick();
        // An unticked box is refused on the page before any dialog opens.
        assertTrue(screen().contains("请先确认退款说明。"));
        ((CheckBox) find("我确认申请退款，并理解会员权益可能按服务规则暂停。")).setChecked(true);
        find("提交退款申请").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        String review = SupportPanel.statusLabel("REVIEW") + " · ¥" + SupportPanel.formatCents(3900);
        await(() -> screen().contains(review) && screen().contains("撤回此申请"));
        find("撤回此申请").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains(SupportPanel.statusLabel("WITHDRAWN") + " · ¥") && !screen().contains("撤回此申请"));
    }

    @Test
    public void problemReportIsSavedToTheChosenDocument() throws Exception {
        // Code 27 opens the member tools page, the same entry createPlanOrder uses.
        new MainActivityClickListener(activity, 27).onClick(null);
        await(() -> screen().contains("导出问题报告"));
        find("导出问题报告").performClick();
        find("保存报告文件").performClick();
        // Saving asks for a document through ACTION_CREATE_DOCUMENT. The test answers with a
        // content URI whose registered output stream captures what the app writes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        Uri uri = Uri.parse("content://documents/report.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> screen().contains("问题报告已保存。"));
        // The saved file is read back as UTF-8 JSON and must carry the app's version name and
        // code.
        JSONObject report = new JSONObject(new String(file.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("0.2.20", report.getString("version"));
        assertEquals(22, report.getInt("versionCode"));
    }

    @Test
    public void runningHostedSessionIsShownInTheRecordsAndStoppedFromThere() throws Exception {
        startHostedTranslation();
        openSessionRecords();
        await(() -> screen().contains("平台同传运行中"));
        // Stopping from the records page ends translation and leaves a closed-session note; the
        // stop action then disappears.
        find("停止同传并请求结算").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> !activity.sessionState.translating && screen().contains("本场连接已关闭；补款以钱包记录为准"));
        assertFalse(screen().contains("停止同传并请求结算"));
    }

    @Test
    public void startWhoseAnswerWasLostIsRecoveredFromTheRecordsAndStopped() throws Exception {
        // The server takes the next start request but drops its reply, so the client cannot tell
        // whether a session began.
        host.server.loseNextHostedStartAnswer();
        confirmHostedStart();
        await(() -> screen().contains("上一场状态尚未确认，请先查看本场记录"));
        // With no reply, the client does not count itself as translating and shows the unconfirmed
        // banner instead.
        assertFalse(activity.sessionState.translating);
        recoverUnconfirmedStart();
        // The server's session for the same start request is found and shown.
        await(() -> screen().contains("平台同传运行中"));
        find("停止同传并请求结算").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains("本场连接已关闭；补款以钱包记录为准"));
        // After recovery and stop, the recovery action is no longer offered.
        assertFalse(screen().contains("恢复未确认的开始请求"));
    }

    @Test
    public void startRefusedForAnEmptyWalletIsClearedFromTheRecordsAndStartsAfterATopUp() throws Exception {
        // A zero wallet gets the start refused, yet the page shows the same unconfirmed banner as
        // for a lost reply.
        confirmHostedStart("0");
        await(() -> screen().contains("上一场状态尚未确认，请先查看本场记录"));
        recoverUnconfirmedStart();
        // The server has no session for that start request, so the unconfirmed start is dropped.
        await(() -> screen().contains("未确认的开始已清除"));
        // The retry goes straight to the cost dialog: membership, permissions, tone source and the
        // menu option remain from the first attempt.
        host.server.creditWallet(PHONE, "4000000");
        activity.navigateTo(ScreenRoute.LIVE);
        await(() -> !activity.sessionState.accountBusy);
        new MainActivityClickListener(activity, 19).onClick(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // LISTENING plus a translated text containing segment shows that audio reached the server
        // and translations came back. The same text must also be on screen.
        await(() -> "LISTENING".equals(service.status.state) && activity.sessionState.translatedText != null
                && activity.sessionState.translatedText.contains("segment"));
        assertTrue(screen().contains(activity.sessionState.translatedText));
    }

    @Test
    public void chargeOverTheSessionCapWaitsForConfirmationThenIsSettled() throws Exception {
        // At 0.1 yuan per audio token the session passes its cap after a few seconds of speech.
        host.server.setHostedPrice("audio_input_token", "100000");
        startHostedTranslation();
        // A 30 s wait, since the session has to run past its cap and be closed by the app.
        await(30_000, () -> !activity.sessionState.translating);
        openSessionRecords();
        await(() -> screen().contains("本场连接已关闭；补款以钱包记录为准"));
        // An over-cap charge is first listed as pending and needs the user's confirmation before
        // the wallet pays it.
        find("查看补款记录").performClick();
        find("待确认补款").performClick();
        await(() -> screen().contains("核对并确认这笔补款"));
        find("核对并确认这笔补款").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirmed, the charge is paid from the wallet and listed as settled.
        await(() -> screen().contains("已结清补款\n") && screen().contains(" · 剩余 ¥0\n"));
        // The pending list is now empty because the confirmed charge moved to the settled list.
        find("返回").performClick();
        find("待确认补款").performClick();
        await(() -> screen().contains("本页没有记录。"));
    }

    // ---- rules ----

    @Test
    public void walletRefundIsRefusedWithoutConfirmation() throws Exception {
        // createOrder needs the package, provider, agreement version and acceptance flag. Success
        // is asserted so that the refund below has a paid order behind it.
        assertTrue(wallet("createOrder", new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2026-01").put("agreementAccepted", true)).getBoolean("success"));
        host.server.payLatestOrder(PHONE);
        JSONObject unconfirmed = wallet("requestRefund", new JSONObject().put("amountMicro", "10000000"));
        assertFalse(unconfirmed.getBoolean("success"));
        assertEquals("请先确认退款操作", unconfirmed.getString("message"));
        // The refused request created no refund, as the empty list shows.
        assertEquals(0, wallet("refunds", new JSONObject()).getJSONObject("result").getJSONArray("refunds").length());
        // Confirmed, the same refund goes through.
        assertTrue(wallet("requestRefund", new JSONObject().put("amountMicro", "10000000").put("confirmed", true))
                .getBoolean("success"));
        assertEquals(1, wallet("refunds", new JSONObject()).getJSONObject("result").getJSONArray("refunds").length());
    }

    @Test
    public void rechargeAutoCheckAsksEveryThreeSecondsForAMinuteThenLeavesItToTheUser() {
        createRechargeOrder();
        int polls = 0;
        // Each round advances the looper by 3 s and then waits for the controller's request to
        // finish. The loop ends when the page gives up or after 30 rounds.
        while (!screen().contains("暂未确认到账") && polls < 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            polls++;
            await(() -> !activity.rechargeController.loading);
        }
        assertTrue(screen().contains("暂未确认到账，可点“查询付款结果”。请勿重复付款。"));
        // A one-minute window at one check per 3 s is 20 checks. Allowing 18 to 20 rounds covers
        // where the window starts relative to the first round.
        assertTrue("polls: " + polls, polls >= 18 && polls <= 20);
        // A manual query opens a new window.
        find("查询付款结果").performClick();
        await(() -> screen().contains("付款后自动查询，最长等待 1 分钟。"));
    }

    @Test
    public void repeatedWalletPurchaseIsTheSameOrderUntilThatOrderIsPaid() throws Exception {
        JSONObject purchase = new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2026-01").put("agreementAccepted", true);
        String first = wallet("createOrder", purchase).getJSONObject("result").getJSONObject("order").getString("id");
        // Asking again while it is open reuses the request id: the server answers the same order.
        assertEquals(first, wallet("createOrder", purchase).getJSONObject("result").getJSONObject("order").getString("id"));
        host.server.payLatestOrder(PHONE);
        // refreshOrder must see PAID before the next purchase can create a new order.
        assertEquals("PAID", wallet("refreshOrder", new JSONObject().put("id", first)).getJSONObject("result").getString("status"));
        // Seen paid, the purchase is done: buying the same package again makes a new order.
        JSONObject next = wallet("createOrder", purchase).getJSONObject("result").getJSONObject("order");
        assertFalse(first.equals(next.getString("id")));
        // The new order starts unpaid.
        assertEquals("PENDING", next.getString("status"));
    }

    @Test
    public void paymentQrTheClientRejectsIsNotShown() {
        // The server's next payment code is one the client refuses.
        host.server.setPaymentQrContent("weixin://wxpay/bizpayurl?pr=付款");
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("我已阅读并同意服务条款与退款规则"));
        ((CheckBox) find("我已阅读并同意服务条款与退款规则")).setChecked(true);
        find("去付款").performClick();
        // The order is made, but the client refuses its payment code and shows no QR.
        await(() -> screen().contains("暂时未能确认结果，请稍后查询。已付款时请勿重复付款。"));
        // pendingView stays null, the same field createRechargeOrder waits on to become non-null.
        assertNull(activity.rechargeController.pendingView);
        assertFalse(screen().contains("使用微信扫码付款"));
    }

    // ---- helpers ----

    /** The recharge page's first package, agreement accepted, ordered; waits for its payment QR. */
    void createRechargeOrder() {
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("我已阅读并同意服务条款与退款规则"));
        ((CheckBox) find("我已阅读并同意服务条款与退款规则")).setChecked(true);
        find("去付款").performClick();
        // Both the controller's pending view and the QR prompt must be present.
        await(() -> activity.rechargeController.pendingView != null && screen().contains("使用微信扫码付款"));
    }

    /** Picks the monthly plan on the MEMBER_TOOLS page and creates its order (the agreement read and accepted). */
    void createPlanOrder() {
        new MainActivityClickListener(activity, 27).onClick(null);
        await(() -> screen().contains("套餐与订单"));
        find("套餐与订单").performClick();
        find("选择会员套餐").performClick();
        String monthly = "月度会员 · ¥" + SupportPanel.formatCents(3900);
        await(() -> screen().contains(monthly));
        find(monthly).performClick();
        await(() -> screen().contains("我已阅读并同意此版本的会员服务协议"));
        // The agreement is opened before its box is ticked.
        find("阅读会员服务协议（m-2026-01）").performClick();
        ((CheckBox) find("我已阅读并同意此版本的会员服务协议")).setChecked(true);
        find("生成待付款订单").performClick();
        // Creating the order asks for confirmation.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> screen().contains("完成付款后，请刷新订单状态确认到账。"));
    }

    /**
     * Starts hosted translation from the LIVE page as HostedTranslationTest does: member, wallet
     * credit, microphone allowed, the local-push option, the cost quote confirmed.
     */
    void startHostedTranslation() throws Exception {
        confirmHostedStart();
        await(() -> activity.sessionState.translating);
    }

    void confirmHostedStart() throws Exception {
        confirmHostedStart("50000000");
    }

    void confirmHostedStart(String walletMicro) throws Exception {
        // Permissions are granted up front, so no system prompt appears during the start.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
        host.server.setMembershipActive(PHONE, 30);
        host.server.creditWallet(PHONE, walletMicro);
        // The tone source feeds ShadowAudioRecord, so the recorder has audio to send.
        ShadowAudioRecord.setSource(new HostedTranslationTest.ToneSource());
        activity.navigateTo(ScreenRoute.LIVE);
        await(() -> !activity.sessionState.accountBusy);
        new MainActivityClickListener(activity, 19).onClick(null);
        AppHost.idle();
        // Code 19 is pressed twice with menu item 2 in between. LIVE is reopened and accountBusy
        // awaited again, and only after the second press is a dialog expected.
        new MainMenuClickListener(activity, 2).onClick(null);
        activity.navigateTo(ScreenRoute.LIVE);
        await(() -> !activity.sessionState.accountBusy);
        new MainActivityClickListener(activity, 19).onClick(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** From the refused start's banner, the records page's recovery of the unconfirmed start, confirmed. */
    void recoverUnconfirmedStart() {
        // The banner's link, then the session overview, then the recovery action, confirmed in its
        // dialog.
        find("查看本场记录").performClick();
        await(() -> screen().contains("查看本场与停止结算"));
        find("查看本场与停止结算").performClick();
        await(() -> screen().contains("恢复未确认的开始请求"));
        find("恢复未确认的开始请求").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The recharge page's records link, then the session overview of the billing records. */
    void openSessionRecords() {
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("充值与消费记录"));
        find("充值与消费记录").performClick();
        await(() -> screen().contains("查看本场与停止结算"));
        find("查看本场与停止结算").performClick();
    }

    /** Presses a button of the dialog the page opened last. */
    static void dialogButton(int which) {
        // Idling first lets a dialog posted by the last click appear. The latest dialog must be an
        // AlertDialog, or the cast fails.
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs what the button press posted.
        AppHost.idle();
    }

    /** One walletRequest as the pages make it: {success, message, result}. */
    JSONObject wallet(String action, JSONObject parameters) throws Exception {
        // A one-element array lets the callback lambda store the answer, and await idles until it
        // arrives.
        JSONObject[] answer = new JSONObject[1];
        service.walletRequest((message, result, success) -> {
            try {
                // The three callback values are packed into one JSONObject, so rule tests assert
                // on success, message and result the same way.
                answer[0] = new JSONObject().put("success", success).put("message", message).put("result", result);
            } catch (Exception e) {
                // A JSONException from put becomes a test failure.
                throw new AssertionError(e);
            }
        }, action, parameters);
        await(() -> answer[0] != null);
        return answer[0];
    }

    String screen() {
        return AppHost.screenText(activity.getWindow().getDecorView());
    }

    boolean shown(String text) {
        // Non-failing lookup for use inside await conditions.
        return AppHost.find(activity.getWindow().getDecorView(), text) != null;
    }

    View find(String text) {
        View view = AppHost.find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text + " on:\n" + screen(), view);
        return view;
    }

    /** The last shown view whose text ends with SUFFIX. */
    View last(String suffix) {
        View[] found = new View[1];
        // Unlike find, the walk continues after a match, so the last visible match in depth-first
        // order is kept.
        collect(activity.getWindow().getDecorView(), suffix, found);
        assertNotNull("no view ends with " + suffix + " on:\n" + screen(), found[0]);
        return found[0];
    }

    static void collect(View view, String suffix, View[] found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Each match overwrites the slot, which is what makes the last one win.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().endsWith(suffix)) found[0] = view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), suffix, found);
        }
    }

    /** Runs the main looper until the condition holds (requests run on the service's I/O thread). */
    void await(BooleanSupplier condition) {
        // The default limit is ten seconds.
        await(10_000, condition);
    }

    void await(long millis, BooleanSupplier condition) {
        // The deadline uses wall-clock time because the service's I/O thread runs in real time.
        // The looper is idled each round so callbacks posted back to it run.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            AppHost.idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met in the last round still passes. A
            // timeout reports the screen and both status messages.
            assertTrue("timed out; screen:\n" + screen() + "\nstatus: " + service.status.accountMessage + " / "
                    + service.status.message, System.currentTimeMillis() < deadline);
            try {
                // The short sleep gives the I/O thread time between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
