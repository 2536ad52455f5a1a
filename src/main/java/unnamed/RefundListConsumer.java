/*
 * Turns a result holding a "refunds" array into one text row per refund on page, each showing
 * status label, amount and creation time, and adds a withdraw button under refunds still in
 * REVIEW. A missing array only sets the panel's status text and adds nothing to the page.
 */
package unnamed;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the refund list into the page: balance refunds (membership false) show the requested
 * amount in micros, membership refunds the requested cents. A refund still in review can be
 * withdrawn (WithdrawRefundTask asks first).
 */
public final class RefundListConsumer implements Consumer<Object> {
    public final BillingPanel panel;
    public final LinearLayout page;
    public final boolean membership;

    public RefundListConsumer(BillingPanel panel, LinearLayout page, boolean membership) {
        this.panel = panel;
        this.page = page;
        this.membership = membership;
    }

    @Override
    public void accept(Object value) {
        // value must be a JSONObject; any other type throws ClassCastException here.
        JSONArray refunds = ((JSONObject) value).optJSONArray("refunds");
        if (refunds == null) {
            panel.statusView.setText("退款记录未读取，请重新更新。");
            return;
        }
        // An empty array gets one placeholder row, and the loop below then adds nothing.
        if (refunds.length() == 0) {
            panel.addText(page, "暂无退款申请。", 18);
        }
        for (int i = 0; i < refunds.length(); i++) {
            JSONObject refund = refunds.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (refund == null) {
                continue;
            }
            String amount = membership
                    ? BillingPanel.formatCents(refund.opt("requested_cents"))
                    : BillingPanel.formatMicros(refund.optString("requested_amount_micro"));
            panel.addText(page, SupportPanel.statusLabel(refund.optString("status")) + " · ¥" + amount
                    + "\n" + refund.optString("created_at"), 18);
            if ("REVIEW".equals(refund.optString("status"))) {
                // Each button gets its own task bound to this refund object and the same
                // membership flag.
                panel.addButton(page, "撤回此申请", new WithdrawRefundTask(panel, membership, refund, 0));
            }
        }
    }
}
