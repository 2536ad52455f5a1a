/*
 * Takes a refund-quote JSON response and builds a confirmation text from used_days and
 * requested_cents, with the cents formatted by BillingPanel.formatCents. It then asks the panel to
 * confirm freezing benefits and requesting a refund, passing a kind-2 DispatchTask3 that carries
 * the same name, options, spinner and detail.
 */
package unnamed;

import android.widget.Spinner;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ConfirmRefundConsumer implements Consumer {
    public final BillingPanel panel;
    public final String name;
    public final String[] options;
    public final Spinner spinner;
    public final String detail;

    public ConfirmRefundConsumer(BillingPanel billingPanel, String name, String[] options, Spinner spinner, String detail) {
        this.panel = billingPanel;
        this.name = name;
        this.options = options;
        this.spinner = spinner;
        this.detail = detail;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject response = (JSONObject) obj;
        BillingPanel billingPanel = this.panel;
        // optString yields an empty string and opt yields null for an absent key, so missing
        // fields don't throw here.
        String optString = response.optString("used_days");
        Object opt = response.opt("requested_cents");
        StringBuilder sb = new StringBuilder("已使用 ");
        sb.append(optString);
        sb.append(" 天，预计现金退款 ¥");
        sb.append(BillingPanel.formatCents(opt));
        sb.append("。\n提交后相应会员权益会立即冻结，正在运行的同传可能停止。仍需人工审核与支付平台确认。");
        billingPanel.confirm("确认冻结会员权益并申请退款？", sb.toString(), new DispatchTask3(this.panel, this.name, this.options, this.spinner, this.detail, 2));
    }
}
