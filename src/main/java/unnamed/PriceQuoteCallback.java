/*
 * Handles account-service replies for the main screen in one of three modes. Mode 0 takes a
 * balance reply, stores the available amount and, when no price table is cached yet, chains a mode
 * 1 request. Mode 1 picks a matching route price table from a routes reply. Mode 2 takes a session
 * quote, stores its price, shows the budget and opens a confirmation dialog whose confirm and
 * dismiss listeners share one flag. Every mode first drops replies that no longer match the
 * activity's page, request sequence or account.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.Window;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.Locale;

import org.json.JSONObject;

public final class PriceQuoteCallback implements ServiceResultCallback {
    public final int mode;
    public final MainActivity activity;
    /**
     * Value of the activity's requestSeq when the request was made; a reply is applied only while
     * the two still match.
     */
    public final int generation;
    public final ScreenRoute token;
    public final String serviceKey;

    /**
     * Always builds a mode 2 (quote) callback; its int and ScreenRoute parameters come in the
     * opposite order to the five-argument constructor.
     */
    public PriceQuoteCallback(MainActivity mainActivity, int i2, ScreenRoute appPage, String str) {
        this.mode = 2;
        this.activity = mainActivity;
        this.generation = i2;
        this.token = appPage;
        this.serviceKey = str;
    }

    @Override
    public final void onResult(String method, JSONObject json, boolean success) {
        String balanceMicro;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Stale-reply guard: the activity must be started, on the same page and request
                // sequence, and still signed into the same account key.
                if (!mainActivity.started || mainActivity.currentPage != this.token || this.generation != mainActivity.requestSeq || mainActivity.sessionService == null || !this.serviceKey.equals(mainActivity.sessionService.accountKey())) {
                    return;
                }
                if (success && json != null) {
                    balanceMicro = json.optString("available_micro", "");
                } else {
                    // A failure or a null body sets the balance to an empty string rather than
                    // leaving an old value.
                    balanceMicro = "";
                }
                mainActivity.balanceMicro = balanceMicro;
                mainActivity.updateBalanceLabels();
                if (success && mainActivity.priceTable == null) {
                    // Chains the route price lookup with the same page, sequence and key, so the
                    // follow-up reply passes the same guard.
                    mainActivity.sessionService.submitAccountAction(new PriceQuoteCallback(mainActivity, this.token, this.generation, this.serviceKey, 1), new RequestHandler2(19));
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.started && mainActivity2.currentPage == this.token && this.generation == mainActivity2.requestSeq) {
                    SessionService sessionService = mainActivity2.sessionService;
                    if (sessionService != null && this.serviceKey.equals(sessionService.accountKey()) && success && json != null && mainActivity2.priceTable == null) {
                        JSONObject easyStartSettings = mainActivity2.sessionService.easyStartSettings();
                        // The last argument is true only when the settings mode is not trial and
                        // subtitle_only is false; the language falls back to en.
                        mainActivity2.priceTable = TranslationRouteUtils.findMatchingRoute(json.optJSONArray("routes"), json, easyStartSettings.optString("language", "en"), !"trial".equals(easyStartSettings.optString("mode")) && !easyStartSettings.optBoolean("subtitle_only"));
                        mainActivity2.updateBalanceLabels();
                    }
                }
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                if (!mainActivity3.started || this.generation != mainActivity3.requestSeq || mainActivity3.currentPage != this.token || mainActivity3.sessionService == null || !this.serviceKey.equals(mainActivity3.sessionService.accountKey())) {
                    return;
                }
                // The quote reply ends the pending request before anything else, so the UI is
                // refreshed even on failure.
                mainActivity3.requestInFlight = false;
                mainActivity3.refreshUi();
                if (success && json != null) {
                    mainActivity3.priceTable = json.optJSONObject("price");
                    String hourlyEstimate = "";
                    mainActivity3.updateBalanceLabels();
                    SessionService sessionService2 = mainActivity3.sessionService;
                    if (sessionService2 != null && mainActivity3.sessionState != null && mainActivity3.sessionState.loggedIn) {
                        String accountKey = sessionService2.accountKey();
                        String maxChargeMicro = json.optString("maximum_charge_micro");
                        ScreenRoute appPage = mainActivity3.currentPage;
                        int seq = mainActivity3.requestSeq;
                        double[] prices = ContinuationHelpers.pricingRange(json.optJSONObject("price"));
                        if (prices != null) {
                            // Prices under 10 keep one decimal and larger ones are rounded to a
                            // whole number; for example a range of 3.24 and 12.6 gives 3.2 and 13,
                            // shown as a range, while equal ends show a single number.
                            String low = prices[0] < 10.0d ? String.format(Locale.ROOT, "%.1f", Double.valueOf(prices[0])) : String.valueOf(Math.round(prices[0]));
                            String high = prices[1] < 10.0d ? String.format(Locale.ROOT, "%.1f", Double.valueOf(prices[1])) : String.valueOf(Math.round(prices[1]));
                            hourlyEstimate = AppUtil.appendTwoStrings(new StringBuilder("预计每小时约 "), !low.equals(high) ? low + "～" + high : high, " 元（按讲话时长估算）");
                        }
                        mainActivity3.budgetMicro = maxChargeMicro;
                        String budgetText = "本场最多扣 \u00a5" + MainActivity.formatMicroAmount(maxChargeMicro) + "，按实际用量结算。";
                        TextView textView = mainActivity3.costHint;
                        if (textView != null) {
                            textView.setText(budgetText);
                        }
                        // Keeps the request marked in flight while the confirmation dialog is
                        // open.
                        mainActivity3.requestInFlight = true;
                        mainActivity3.refreshUi();
                        // One-element array so the confirm and dismiss listeners can share and
                        // change the same flag.
                        boolean[] confirmed = {false};
                        AlertDialog dialog = new AlertDialog.Builder(mainActivity3).setTitle("确认本场花费").setMessage(budgetText + "\n" + hourlyEstimate + "\n停止后仍可能有本场费用入账；超出已确认金额的补款会另行征求同意。").setNegativeButton("取消", null).setPositiveButton("开始", new QuoteConfirmListener(mainActivity3, appPage, seq, accountKey, json, maxChargeMicro, confirmed)).create();
                        mainActivity3.alertDialog = dialog;
                        dialog.setOnDismissListener(new QuoteDismissListener(mainActivity3, appPage, seq, accountKey, confirmed));
                        mainActivity3.alertDialog.show();
                        Window window = mainActivity3.alertDialog.getWindow();
                        if (window != null) {
                            // 8192 is WindowManager.LayoutParams.FLAG_SECURE, which blocks
                            // screenshots of the dialog, and 80 is Gravity.BOTTOM.
                            window.addFlags(8192);
                            window.setGravity(80);
                        }
                    }
                } else {
                    // Without a body the error is shown with an empty failure code.
                    mainActivity3.showErrorWithAction(json != null ? json.optString("failureCode") : "");
                }
                break;
        }
    }

    /**
     * Builds a callback for an explicit mode: 0 for balance, 1 for routes, anything else for the
     * quote path.
     */
    public PriceQuoteCallback(MainActivity mainActivity, ScreenRoute appPage, int i2, String str, int i3) {
        this.mode = i3;
        this.activity = mainActivity;
        this.token = appPage;
        this.generation = i2;
        this.serviceKey = str;
    }
}
