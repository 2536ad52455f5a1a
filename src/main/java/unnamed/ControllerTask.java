package unnamed;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * A step of the recharge page, chosen by kind: 0 requests the package list for the callback it is
 * given, 1 shows the order just created, 2 shows the balance after a paid order.
 */
public final class ControllerTask implements Consumer {
    public final RechargePanel panel;
    public final int kind;

    public ControllerTask(RechargePanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        switch (this.kind) {
            case 0:
                this.panel.service.walletRequest((ServiceResultCallback) value, "packages", new JSONObject());
                return;
            case 1:
                // createOrder answers {order, qr_content}; the screen shows the order.
                this.panel.showOrder(((JSONObject) value).optJSONObject("order"));
                return;
            default:
                JSONObject balance = (JSONObject) value;
                this.panel.statusView.setText("已到账，余额 ¥" + BillingPanel.formatMicros(balance.optString("available_micro")));
                return;
        }
    }
}
