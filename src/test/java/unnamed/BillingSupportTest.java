package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Money and support jobs (wallet recharge, tickets, membership plans, usage, refunds) from the app's own pages. */
@RunWith(RobolectricTestRunner.class)
public class BillingSupportTest {
    /**
     * The same phone is used for registration, login and payLatestOrder, so the server's account
     * and orders line up.
     */
    static final String PHONE = "13800138015";
    static final String PASSWORD = "secret123";

    /**
     * JUnit makes a new instance for each test, so each test has its own server and starts with no
     * tickets or orders.
     */
    final AppHost host = new AppHost();
    MainActivity activity;
    SessionService service;

    /**
     * The order matters: start brings up the server and the service binding, register needs the
     * running server, and login needs the account to exist. The wait ends only once an account key
     * is set and the account is no longer busy.
     */
    @Before
    public void signIn() throws Exception {
        activity = host.start();
        service = activity.sessionService;
        // The account exists on the server first (registration is another job's), then the app logs in.
        host.register(PHONE, PASSWORD);
        service.login(host.server.baseUrl(), PHONE, PASSWORD);
        await(() -> !service.accountKey().isEmpty() && !service.status.accountBusy);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void rechargeCreatesAnOrderWithItsPaymentQrThatStaysUnpaid() {
        // The click listener built with this argument opens the page that the await below checks
        // for.
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("我已阅读并同意服务条款与退款规则"));
        // The terms link opens the server's model agreement page.
        find("查看服务条款与退款规则").performClick();
        // The terms click starts an activity instead of showing a page, so the test reads the
        // started intent from the shadow.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(host.server.baseUrl() + "/legal/model-agreement", terms.getDataString());
        ((CheckBox) find("我已阅读并同意服务条款与退款规则")).setChecked(true);
        find("去付款").performClick();
        // orderId is read only after pendingView exists, because creating the order completes
        // asynchronously.
        await(() -> activity.rechargeController.pendingView != null && screen().contains("使用微信扫码付款"));
        String orderId = activity.rechargeController.orderId;
        assertFalse(orderId.isEmpty());
        // Checking payment asks the server again; the order is still unpaid, so its QR comes back.
        find("查询付款结果").performClick();
        // The wait ends on the auto-check hint. The assertions that follow show that the pending
        // view and order id survived the query, and that no credited state was shown.
        await(() -> screen().contains("付款后自动查询，最长等待 1 分钟。"));
        assertNotNull(activity.rechargeController.pendingView);
        assertEquals(orderId, activity.rechargeController.orderId);
        assertFalse(screen().contains("已到账"));
    }

    @Test
    public void ticketIsListedCreatedAndClosed() {
        new MainActivityClickListener(activity, 27).onClick(null);
        await(() -> screen().contains("我的工单"));
        find("我的工单").performClick();
        // A new server has no tickets, so the empty-list text shows before the first ticket is
        // created.
        await(() -> screen().contains("暂无工单。"));
        createTicket();
        assertTrue(screen().contains("字幕在开播十分钟后停止更新"));
        find("关闭工单").performClick();
        // Closing asks for confirmation; only the dialog's positive button sends the request.
        confirm();
        await(() -> screen().contains("刷新工单") && !screen().contains("关闭工单"));
        find("返回").performClick();
        // screenText ends each text with a newline, so this matches only when the ticket's text
        // view is directly followed by the CLOSED status label.
        await(() -> screen().contains("字幕在开播十分钟后停止更新\n" + SupportPanel.statusLabel("CLOSED")));
    }

    @Test
    public void membershipPlanOrderIsCreatedAndStaysUnpaid() {
        createPlanOrder();
        find("刷新订单状态").performClick();
        await(() -> screen().contains("完成付款后，请刷新订单状态确认到账。") && !screen().contains("正在处理"));
        // The status label comes from SupportPanel.statusLabel, so a wording change there does not
        // break this test.
        assertTrue(screen().contains("状态：" + SupportPanel.statusLabel("PENDING")));
    }

    @Test
    public void usageHistoryIsReachedFromTheRechargePage() throws Exception {
        // A paid package order (payment marked by the test) is the one movement of the wallet.
        assertTrue(wallet("createOrder", new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2026-01").put("agreementAccepted", true)).getBoolean("success"));
        // The order is marked paid on the server before the page opens, so the balance and history
        // read on first load already include it.
        host.server.payLatestOrder(PHONE);
        new MainActivityClickListener(activity, 16).onClick(null);
        await(() -> screen().contains("充值与消费记录"));
        find("充值与消费记录").performClick();
        await(() -> screen().contains("余额与充值记录"));
        find("余额与充值记录").performClick();
        await(() -> screen().contains("可用余额：¥" + BillingPanel.formatMicros("50000000")));
        find("消费与充值明细").performClick();
        // The trailing newline requires the amount to end its view's text, so a longer amount with
        // the same prefix would not match.
        await(() -> screen().contains("充值 · ¥" + BillingPanel.formatMicros("50000000") + "\n"));
    }

    @Test
    public void anUnpaidPlanOrderIsNotOfferedForRefund() {
        createPlanOrder();
        find("返回").performClick();
        // The wait lets the order list finish refreshing before the next back presses, which
        // assume that page is settled.
        await(() -> screen().contains("刷新订单列表") && !screen().contains("正在处理"));
        find("返回").performClick();
        find("返回").performClick();
        find("会员退款").performClick();
        find("选择订单申请退款").performClick();
        // The plan order is still unpaid, so the refund picker finds no order to offer.
        await(() -> screen().contains("当前没有可选择的已付款会员订单。"));
    }

    @Test
    public void walletOrderNeedsTheCurrentAgreementAccepted() throws Exception {
        // A version that is not the server's current one is refused, and so is an unaccepted agreement.
        assertFalse(wallet("createOrder", new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2025-12").put("agreementAccepted", true)).getBoolean("success"));
        assertFalse(wallet("createOrder", new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2026-01").put("agreementAccepted", false)).getBoolean("success"));
        // The current version, accepted, makes the one order the list then holds.
        assertTrue(wallet("createOrder", new JSONObject().put("packageId", "pkg_small").put("paymentProvider", "WECHAT")
                .put("agreementVersion", "w-2026-01").put("agreementAccepted", true)).getBoolean("success"));
        JSONObject orders = wallet("orders", new JSONObject());
        assertTrue(orders.getBoolean("success"));
        // The two refused requests added nothing, so the accepted one is the only order.
        assertEquals(1, orders.getJSONObject("result").getJSONArray("orders").length());
    }

    @Test
    public void ticketImageOfAnotherTypeOrOverFiveMegabytesIsRefusedAndAPngIsUploaded() throws Exception {
        Robolectric.setupContentProvider(Picks.class, "picks");
        Picks.files.put("anim.gif", new String[] {"image/gif", "R0lGODlhAQABAAAAACw="});
        Picks.files.put("huge.png", new String[] {"image/png", null});
        Picks.files.put("dot.png", new String[] {"image/png", PNG});
        new MainActivityClickListener(activity, 27).onClick(null);
        await(() -> screen().contains("我的工单"));
        find("我的工单").performClick();
        await(() -> screen().contains("暂无工单。"));
        createTicket();
        String refused = "图片无法读取，请选择 5MB 以内的 JPEG、PNG 或 WebP 图片。";
        // Both files are refused: one for its type, the other for its size.
        for (String name : new String[] {"anim.gif", "huge.png"}) {
            pick(name);
            await(() -> screen().contains(refused));
            assertFalse(screen().contains("我已检查这张图片"));
            find("返回").performClick();
            AppHost.idle();
            // Leaving the page may open a confirmation dialog; it is answered only when one is
            // showing.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) confirm();
            await(() -> screen().contains("选择图片附件"));
        }
        pick("dot.png");
        await(() -> screen().contains("我已检查这张图片"));
        ((CheckBox) find("我已检查这张图片")).setChecked(true);
        // The page's title reads the same as its button: the last view with the text is the button.
        last(activity.getWindow().getDecorView(), "上传图片").performClick();
        confirm();
        // The counter shows one uploaded image out of 3.
        await(() -> screen().contains("已上传图片（1/3）"));
    }

    // ---- helpers ----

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
        find("生成待付款订单").performClick();
        // Pressing create before reading the agreement shows this prompt at once, so no wait is
        // needed.
        assertTrue(screen().contains("请先打开阅读协议，再勾选同意。"));
        // Opening the agreement is what lets the checkbox count as accepted; the order is then
        // created and confirmed.
        find("阅读会员服务协议（m-2026-01）").performClick();
        ((CheckBox) find("我已阅读并同意此版本的会员服务协议")).setChecked(true);
        find("生成待付款订单").performClick();
        confirm();
        await(() -> screen().contains("完成付款后，请刷新订单状态确认到账。"));
    }


    /**
     * This is the visible text of the whole window, one line per non-empty TextView, in view
     * order.
     */
    String screen() {
        return AppHost.screenText(activity.getWindow().getDecorView());
    }

    View find(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // On failure the message includes the current screen, which shows which page the test
        // reached instead.
        assertNotNull("no view shows " + text + " on:\n" + screen(), view);
        return view;
    }

    /** Creates a ticket on the new-ticket page and waits for its detail page. */
    void createTicket() {
        find("新建工单").performClick();
        ((Spinner) first(Spinner.class)).setSelection(2);
        ((EditText) first(EditText.class)).setText("字幕在开播十分钟后停止更新");
        find("提交工单").performClick();
        confirm();
        await(() -> screen().contains("关闭工单"));
    }

    /** Opens the ticket's image picker and answers it with content://picks/NAME. */
    void pick(String name) {
        find("选择图片附件").performClick();
        // This is the picker request the button sent; the result must be delivered against this
        // intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://picks/" + name);
        String[] file = Picks.files.get(name);
        byte[] bytes;
        // A null payload means the oversized file: 5 * 1024 * 1024 + 1 = 5242881 bytes, one over
        // the 5 MB limit.
        if (file[1] != null) {
            bytes = Base64.getDecoder().decode(file[1]);
        } else {
            bytes = new byte[5 * 1024 * 1024 + 1];
            // The oversized file starts with the same first 8 bytes as the small PNG, so its
            // refusal comes from size rather than from its leading bytes.
            System.arraycopy(Base64.getDecoder().decode(PNG), 0, bytes, 0, 8);
        }
        // The shadow resolver returns these bytes when the app opens this URI; the type comes from
        // Picks.getType.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Delivers the picker's result as if the user had chosen the file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * This base64 data is used for dot.png and as the leading bytes of the oversized file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** The document picker's files: name -> {type, base64 bytes or null for 5 MiB + 1 bytes of PNG}; the provider answers their type. */
    public static final class Picks extends ContentProvider {
        /**
         * The map is static because Robolectric creates the provider instance, so the test reaches
         * its data through the class.
         */
        static final Map<String, String[]> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type is looked up by the URI's last segment; a name not in files throws
            // NullPointerException here.
            return files.get(uri.getLastPathSegment())[0];
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries and writes return nothing or zero; the tests use this provider only for
            // getType.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** One walletRequest as the recharge page makes it: {success, message, result}. */
    JSONObject wallet(String action, JSONObject parameters) throws Exception {
        // A one-element array lets the callback store its answer from inside the lambda.
        JSONObject[] answer = new JSONObject[1];
        service.walletRequest((message, result, success) -> {
            try {
                // Success, message and result are packed into one object so tests can assert on
                // each field.
                answer[0] = new JSONObject().put("success", success).put("message", message).put("result", result);
            } catch (Exception e) {
                // JSONException is checked, and the callback cannot throw it, so it is wrapped as
                // an AssertionError.
                throw new AssertionError(e);
            }
        }, action, parameters);
        // The request completes on the service's thread, so the wait keeps pumping the looper
        // until the callback has set the answer.
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** Presses the confirm button of the dialog the page opened. */
    static void confirm() {
        // Idling first lets the page show its dialog, so getLatestDialog returns that dialog and
        // not an earlier one.
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    View first(Class<?> type) {
        View view = first(activity.getWindow().getDecorView(), type);
        assertNotNull("no " + type.getSimpleName() + " on:\n" + screen(), view);
        return view;
    }

    /**
     * The search is depth-first in child order and skips any view that is not VISIBLE, along with
     * its children.
     */
    static View first(View view, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Unlike find, this search ignores visibility and keeps the last match in child order, so
     * later views win over earlier ones.
     */
    static View last(View view, String text) {
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inner = last(group.getChildAt(i), text);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (requests run on the service's I/O thread). */
    void await(BooleanSupplier condition) {
        // The limit is 10 seconds, shorter than AppHost.await's 15.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            AppHost.idle();
            // The condition is checked before the deadline, so it gets one more check after the
            // time has run out.
            if (condition.getAsBoolean()) return;
            // On timeout the failure message includes the screen and both service status messages.
            assertTrue("timed out; screen:\n" + screen() + "\nstatus: " + service.status.accountMessage + " / "
                    + service.status.message, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
