/*
 * Runnable that performs one support-panel action on host, chosen by kind, using the JSON payload.
 * Kinds chain: kind 4 only asks for confirmation, and its confirm action is a new task of kind 6
 * that starts the async request. Kinds 2 and any unlisted value both show the refund reason.
 */
package unnamed;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class SupportPanelActionTask implements Runnable {
    public final int kind;

    public final SupportPanel host;
    public final JSONObject payload;

    public SupportPanelActionTask(SupportPanel host, JSONObject payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        JSONObject payload = this.payload;
        SupportPanel host = this.host;
        switch (kind) {
            case 0:
                LinearLayout beginPage = host.beginPage("问题报告预览", new PageActionRunner(host, 11), false);
                try {
                    // toString(2) pretty-prints with a two-space indent. If it throws, the same
                    // page shows an invalid-format notice instead.
                    host.addText(beginPage, payload.toString(2), 16);
                    return;
                } catch (Exception e) {
                    host.addText(beginPage, "报告格式无效", 18);
                    return;
                }
            case 1:
                host.showTicketDetail(payload.optString("id"));
                return;
            case 2:
                host.showRefundReason(payload);
                return;
            case 3:
                host.showOrder(payload);
                return;
            case 4:
                host.showConfirmDialog("撤回退款申请", "确认撤回当前申请？", new SupportPanelActionTask(host, payload, 6));
                return;
            case 5:
                // Kinds 5 and 6 run the same async action and differ only in the kind codes given
                // to SessionCallback and JsonEventConsumer.
                host.runAsyncAction(new SessionCallback(host, payload, 1), new JsonEventConsumer(host, 3));
                return;
            case 6:
                host.runAsyncAction(new SessionCallback(host, payload, 0), new JsonEventConsumer(host, 2));
                return;
            default:
                host.showRefundReason(payload);
                return;
        }
    }
}
