/*
 * Delivers a service reply to one of three screens, chosen by kind: 0 for a billing panel, 1 for
 * the main activity, and any other value for a recharge panel. Each branch first drops stale
 * replies: the screen must still be live, requestId must equal the screen's current request
 * counter, and the account must be unchanged. A surviving reply clears the loading state,
 * re-enables the buttons, and shows either a status text or hands the JSON message to a consumer
 * passed in as payload.
 */
package unnamed;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class PanelResultCallback implements ServiceResultCallback {
    public final int kind;
    public final Object target;
    public final int requestId;
    public final Object payload;

    public PanelResultCallback(int requestId, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void onResult(String name, JSONObject message, boolean accepted) {
        switch (kind) {
            case 0: {
                BillingPanel panel = (BillingPanel) target;
                Consumer handle = (Consumer) payload;
                // Example: if pageVersion moved to 5 after request 4 was sent, the reply for 4 is
                // ignored.
                if (!panel.closed && requestId == panel.pageVersion && panel.accountId.equals(panel.service.accountKey())) {
                    panel.loading = false;
                    ArrayList buttons = panel.buttons;
                    int size = buttons.size();

                    for (int i = 0; i < size; i++) {
                        Button button = (Button) buttons.get(i);
                        button.setEnabled(true);
                    }

                    if (!accepted) {
                        panel.statusView.setText(name);
                    } else {
                        panel.statusView.setText("");

                        try {
                            // A consumer that throws on an unexpected message leaves a status text
                            // instead of crashing the callback.
                            handle.accept(message);
                        } catch (RuntimeException e) {
                            panel.statusView.setText("返回内容无法显示，请更新记录后再操作。");
                        }
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                int requestIdLocal = requestId;
                String[] regionIds = MainActivity.REGION_IDS;
                // For this branch, payload is the account key captured when the request was sent,
                // compared with the session's current key.
                if (activity.sessionService != null && requestIdLocal == activity.requestSeq && ((String) payload).equals(activity.sessionService.accountKey())) {
                    activity.requestInFlight = false;
                    if (accepted) {
                        activity.recordingStartedAt = SystemClock.elapsedRealtime();
                        activity.refreshUi();
                    } else {
                        // A failure reply without a message falls back to an empty failure code.
                        activity.showErrorWithAction(message != null ? message.optString("failureCode") : "");
                    }

                    activity.refreshUi();
                }
                return;
            }
            default: {
                RechargePanel panel = (RechargePanel) target;
                Consumer handle = (Consumer) payload;
                ViewGroup scrollView = panel.scrollView;
                // Unlike the billing branch, replies are also dropped while the recharge panel is
                // paused.
                if (panel.destroyed || panel.paused || requestId != panel.generation || !panel.sessionKey.equals(panel.service.accountKey())) {
                    return;
                }
                panel.loading = false;
                int size = panel.buttons.size();

                for (int i = 0; i < size; ++i) {
                    Button button = (Button) panel.buttons.get(i);
                    button.setEnabled(true);
                }

                // Success needs both an accepted flag and a message. An accepted reply with a null
                // message takes the failure path.
                if (accepted && message != null) {
                    try {
                        handle.accept(message);
                    } catch (RuntimeException e) {
                        panel.statusView.setText("结果尚未确认，请查看已有记录。");
                    }
                } else {
                    panel.statusView.setText(panel.paid ? "已到账，余额暂未刷新，请稍后再查看。" : "暂时未能确认结果，请稍后查询。已付款时请勿重复付款。");
                    // Polling resumes only when an order exists and payment is not yet confirmed.
                    if (!panel.paid && !panel.orderId.isEmpty()) {
                        panel.schedulePoll();
                    }

                    // When the panel shows no buttons, recovery actions are added to the first
                    // child row. The first action's label depends on whether an order id exists.
                    if (panel.buttons.isEmpty() && scrollView.getChildCount() > 0) {
                        LinearLayout row = (LinearLayout) scrollView.getChildAt(0);
                        String label = panel.orderId.isEmpty() ? "重试" : "查询付款结果";
                        panel.addButton(row, label, false, new PanelCallback(panel, 3));
                        panel.addButton(row, "查看已有记录", false, panel.listener);
                    }
                }
                return;
            }
        }
    }
}
