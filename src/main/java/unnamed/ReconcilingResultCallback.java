/*
 * Wraps a SessionService result callback and reconciles local state by kind before forwarding the
 * result. Kind 0 records one refreshed order, kind 1 records each entry of an orders array, and
 * any other kind updates the delivery state of a sent comment. The wrapped callback then gets the
 * result through SessionService.notifyResult.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReconcilingResultCallback implements ServiceResultCallback {

    public final int kind;
    public final SessionService service;
    public final ServiceResultCallback callback;

    public ReconcilingResultCallback(SessionService context, ServiceResultCallback chain, int quality) {
        this.kind = quality;
        this.service = context;
        this.callback = chain;
    }

    @Override
    public final void onResult(String detail, JSONObject order, boolean auth) {
        int i = this.kind;
        ServiceResultCallback request = this.callback;
        SessionService gate = this.service;
        switch (i) {
            default:
                SendResultCallback callback = (SendResultCallback) request;
                HttpClient cfg = SessionService.HTTP_CLIENT;
                gate.getClass();
                // Only a successful result with an order updates state: sourceMessageId picks the
                // stored comment metadata, and errors while applying delivery are ignored so the
                // result still reaches the caller.
                if (auth && order != null) {
                    String sid = order.optString("sourceMessageId");
                    JSONObject meta = (JSONObject) gate.comments.get(sid);
                    if (meta != null) {
                        try {
                            CommentClassifier.applyDelivery(meta, order.optBoolean("delivered"), false);
                        } catch (Exception ig) {}
                    }
                    // A delivered message that matches the pending line clears that line.
                    if (order.optBoolean("delivered") && sid.equals(gate.pendingLine)) {
                        gate.pendingLine = "";
                    }
                }
                gate.notifyResult(callback, auth, detail, order);
                break;
            case 1:
                PanelResponseHandler task = (PanelResponseHandler) request;
                HttpClient config = SessionService.HTTP_CLIENT;
                // If any order fails to record, the caller gets a failure with a null order in
                // place of the server's success; orders recorded before the failing one stay
                // recorded.
                if (auth) {
                    try {
                        JSONArray list = order.getJSONArray("orders");
                        int index = 0;
                        while (index < list.length()) {
                            gate.recordIntentState("", list.getJSONObject(index), true);
                            index++;
                        }
                    } catch (Exception ig) {
                        gate.notifyResult(task, false, "订单已读取，本机对账保存失败", null);
                        return;
                    }
                }
                gate.notifyResult(task, auth, detail, order);
                break;
            case 0:
                PanelResponseHandler o = (PanelResponseHandler) request;
                HttpClient cfg1 = SessionService.HTTP_CLIENT;
                // Same handling as kind 1, for a single order object.
                if (auth) {
                    try {
                        gate.recordIntentState("", order, true);
                    } catch (Exception ig) {
                        gate.notifyResult(o, false, "订单已刷新，本机对账保存失败", null);
                        return;
                    }
                }
                gate.notifyResult(o, auth, detail, order);
                break;
        }
    }
}
