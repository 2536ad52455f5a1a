/*
 * Callback that RechargePanel builds for one order id and that branches on mode. Mode 0 receives a
 * ServiceResultCallback and sends a "refreshOrder" wallet request for the id. Any other mode
 * receives the order JSON and updates the panel.
 */
package unnamed;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class OrderCallback implements Consumer {
    public final int mode;
    public final RechargePanel owner;
    public final String orderId;

    public OrderCallback(RechargePanel owner, String orderId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.orderId = orderId;
    }

    @Override
    public final void accept(Object result) {
        switch (mode) {
            case 0:
                ServiceResultCallback callback = (ServiceResultCallback) result;
                owner.service.walletRequest(callback, "refreshOrder", RechargePanel.buildJson("id", orderId));
                return;
            default:
                JSONObject order = (JSONObject) result;
                // A reply about a different order is not shown; the status line asks the user to
                // check existing records instead.
                if (!this.orderId.equals(order.optString("id"))) {
                    owner.statusView.setText("订单结果尚未确认，请查看已有记录。");
                    return;
                }
                try {
                    // validatePackageOrder reports a bad order by throwing, and that turns into a
                    // failure message here.
                    MembershipApiClient.validatePackageOrder(order);
                } catch (Exception failure) {
                    owner.statusView.setText("订单未能确认，请查看已有记录。");
                    return;
                }
                // Polling starts only for a PENDING order while pendingView exists; in every other
                // case the order details are shown.
                if (owner.pendingView != null && "PENDING".equals(order.optString("status"))) {
                    owner.statusView.setText("付款后自动查询，最长等待 1 分钟。");
                    owner.schedulePoll();
                } else {
                    owner.showOrder(order);
                }
                return;
        }
    }
}
