/*
 * Balance and recharge screen inside one ScrollView. Each screen change goes through showSection,
 * which bumps generation so replies to earlier requests go stale. fetchAsync allows one request at
 * a time through the loading flag and disables all buttons meanwhile. A pending order is polled
 * every 3 s until its 60 s window closes. Every request also requires sessionKey to still equal
 * the service's account key.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class RechargePanel {
    public final MainActivity activity;
    public final SessionService service;
    public final NavigationTask listener;
    public final ScrollView scrollView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList buttons = new ArrayList<>();
    public final PanelCallback pollRunnable = new PanelCallback(this, 0);
    public TextView statusView;
    public PaymentQrView pendingView;
    /**
     * Account key captured when the panel opened; a change makes onResume reload from the balance
     * screen.
     */
    public String sessionKey;
    /**
     * Incremented on each screen change and on destroy; fetchAsync passes the value it read to the
     * result callback.
     */
    public int generation;
    public boolean loading, paused, destroyed, paid;
    public String orderId = "";
    /**
     * Elapsed-realtime deadline of the auto-poll window; 0 means no window is open yet.
     */
    public long nextPollTime;
    public JSONObject order;

    public RechargePanel(MainActivity activity, SessionService service, NavigationTask listener) {
        this.activity = activity; this.service = service; this.listener = listener;
        sessionKey = service.accountKey();
        scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(0xfff4f1eb);
        loadBalance();
    }

    public final void onResume() {
        // Acts only after a pause. A different account drops the current order and reloads;
        // otherwise it reloads the balance or re-queries the open order.
        if (destroyed || !paused) return;
        paused = false;
        if (!sessionKey.equals(service.accountKey())) {
            if (sessionKey.equals(service.accountKey())) return;
            sessionKey = service.accountKey();
            orderId = "";
            nextPollTime = 0L;
            loadBalance();
        } else if (orderId.isEmpty()) loadBalance();
        else queryPayment(false);
    }

    public final void destroy() {
        // Pausing and clearing loading stop queued work, because fetchAsync, queryOrder and
        // schedulePoll all return early while paused.
        generation++; paused = true; loading = false;
        mainHandler.removeCallbacks(pollRunnable);
        if (pendingView != null) { pendingView.close(); pendingView = null; }
        scrollView.removeAllViews(); buttons.clear(); statusView = null;
    }

    public final LinearLayout showSection(String title) {
        // A new generation makes results of earlier requests stale.
        generation++;
        loading = false;
        mainHandler.removeCallbacks(pollRunnable);
        buttons.clear();
        if (pendingView != null) { pendingView.close(); pendingView = null; }
        scrollView.removeAllViews();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(16), dp(20), dp(24));
        scrollView.addView(content);
        addText(content, title, 22);
        statusView = addText(content, "", 16);
        statusView.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        return content;
    }

    public final void loadBalance() {
        if (destroyed) return;
        paused = false;
        orderId = "";
        nextPollTime = 0L;
        paid = false;
        order = null;
        LinearLayout content = showSection("余额与充值");
        if (sessionKey.isEmpty()) { statusView.setText("请先登录，再查看余额和充值。"); return; }
        // Never reached without a login, so fetchAsync is not asked to run with an empty
        // sessionKey.
        fetchAsync(new ActionConsumer(service, 0), new RechargeResultHandler(this, content, 0));
    }

    public final void showOrder(JSONObject created) {
        // An order that fails validation keeps the current screen and sets only the status text.
        try { MembershipApiClient.validatePackageOrder(created); }
        catch (Exception ignored) { statusView.setText("订单未能确认，请查看已有记录。"); return; }
        orderId = created.optString("id");
        LinearLayout content = showSection("充值");
        Object amount = created.opt("amount_cents");
        // Converts cents to yuan text, e.g. 1999 becomes "19.99"; a missing or non-numeric amount
        // shows the pending label.
        String payable = (amount instanceof Number ? new BigDecimal(amount.toString()).movePointLeft(2).toPlainString() : "待确认");
        addText(content, "¥" + payable, 28);
        String state = created.optString("status");
        // Assigns paid and tests it; a paid order triggers a balance refresh.
        if (paid = "PAID".equals(state)) {
            statusView.setText("已到账");
            fetchAsync(new ActionConsumer(service, 0), new ControllerTask(this, 2));
        } else if ("PENDING".equals(state)) {
            pendingView = new PaymentQrView(activity, created);
            content.addView(pendingView.container);
            statusView.setText("付款后自动查询，最长等待 1 分钟。");
            // A newly shown order opens its 60 s auto-check window; a manual query reopens it.
            if (nextPollTime == 0L) nextPollTime = SystemClock.elapsedRealtime() + 60_000L;
            schedulePoll();
        } else statusView.setText("CLOSED".equals(state) ? "订单已关闭" : "暂时无法创建付款，请查看已有记录后再试。");
        if (!"PAID".equals(state)) addButton(content, "查询付款结果", false, new PanelCallback(this, 1));
        addButton(content, "返回余额与充值", false, new PanelCallback(this, 2));
        addButton(content, "查看已有记录", false, listener);
    }

    public final void queryPayment(boolean reset) {
        if (destroyed || paused || loading || orderId.isEmpty()) return;
        // A manual query (reset true) starts a new 60 s window; a resume query keeps the old
        // deadline.
        if (reset) nextPollTime = SystemClock.elapsedRealtime() + 60_000L;
        showSection("查询付款结果"); queryOrder();
    }

    public final void schedulePoll() {
        mainHandler.removeCallbacks(pollRunnable);
        // Stops once the next poll would reach the deadline: 58 s into a 60 s window, 58+3 ≥ 60,
        // so the manual-query hint is shown instead.
        if (destroyed || paused || orderId.isEmpty() || SystemClock.elapsedRealtime() + 3_000L >= nextPollTime) {
            if (statusView != null) statusView.setText("暂未确认到账，可点“查询付款结果”。请勿重复付款。");
            return;
        }
        mainHandler.postDelayed(pollRunnable, 3_000L);
    }

    public final void queryOrder() {
        if (destroyed || paused || loading || orderId.isEmpty() || !sessionKey.equals(service.accountKey())) return;
        // Both callbacks capture this order id, so a reply can be matched to the order it was
        // requested for.
        String currentOrderId = orderId;
        fetchAsync(new OrderCallback(this, currentOrderId, 0), new OrderCallback(this, currentOrderId, 1));
    }

    public final void fetchAsync(Consumer request, Consumer callback) {
        if (destroyed || paused || loading || sessionKey.isEmpty() || !sessionKey.equals(service.accountKey())) return;
        // The generation read here goes to the result wrapper with the callback, so replies can be
        // tied to the screen that requested them.
        int task = generation; loading = true; for (Object button : buttons) ((Button) button).setEnabled(false);
        request.accept(new PanelResultCallback(task, 2, this, callback));
    }

    public final void addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = primary
                ? LiveTranslatorUtils.createButton(activity, text, true, new RunnableClickListener(action, 4))
                : LiveTranslatorUtils.createButton(activity, text, false, new RunnableClickListener(action, 5));
        // Every button is kept so fetchAsync can disable them all while a request runs.
        buttons.add(button); parent.addView(button);
    }

    public final RadioButton createRadio(String text) {
        RadioButton radio = new RadioButton(activity); radio.setText(text);
        radio.setTextColor(0xff24221f); radio.setTextSize(16); radio.setMinHeight(dp(56));
        radio.setSaveEnabled(false); return radio;
    }

    public final TextView addText(LinearLayout parent, String text, int size) {
        TextView view = LiveTranslatorUtils.createTextView(activity, text, size, 0xff24221f); parent.addView(view);
        return view;
    }

    public static JSONObject buildJson(Object... entries) {
        JSONObject result = new JSONObject();
        // Takes alternating key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException.
        try { for (int index = 0; index < entries.length; index += 2) result.put((String) entries[index], entries[index + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return result;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.625 gives 42.
     */
    public final int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
