/*
 * Serves as the completion callback for two panels, chosen by constructor and stored in kind. Kind
 * 0 handles a SupportPanel request: if the account still matches, it re-enables the panel, shows
 * the status line on failure and passes a successful non-null response to the consumer. Kind 1
 * handles a RechargePanel request: if the panel is still current, it picks a route and appends a
 * duration estimate to the layout, then always starts the next fetch.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class PanelResponseHandler implements ServiceResultCallback, AccountCallback {
    /**
     * Selects the branch in onResult; 0 for the SupportPanel constructor, 1 for the RechargePanel
     * one.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Snapshot compared later: account index for SupportPanel, request generation for
     * RechargePanel.
     */
    public final int index;
    public final Object sink;

    public PanelResponseHandler(SupportPanel target, String payload, int index, Consumer sink) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.index = index;
        this.sink = sink;
    }

    public PanelResponseHandler(RechargePanel target, int index, JSONObject payload, LinearLayout sink) {
        this.kind = 1;
        this.target = target;
        this.index = index;
        this.payload = payload;
        this.sink = sink;
    }

    @Override
    public final void onResult(String statusLine, JSONObject response, boolean success) {
        switch (this.kind) {
            case 0: {
                SupportPanel supportPanel = (SupportPanel) this.target;
                String accountKey = (String) this.payload;
                Consumer handler = (Consumer) this.sink;
                // A reply for an account no longer current leaves the panel busy state and status
                // untouched.
                if (!supportPanel.isCurrentAccount(this.index, accountKey)) return;
                supportPanel.busy = false;
                SupportPanel.setEnabledRecursive(supportPanel.contentFrame, true);
                TextView textView = supportPanel.statusView;
                // Success clears the status text; failure shows the reported status line.
                String string = success ? "" : statusLine;
                textView.setText(string);
                if (!success) return;
                if (response == null) return;
                handler.accept(response);
                return;
            }
            // Any kind other than 0, in practice 1, is treated as a RechargePanel request.
            default: {
                RechargePanel rechargePanel = (RechargePanel) this.target;
                JSONObject payment = (JSONObject) this.payload;
                LinearLayout layout = (LinearLayout) this.sink;
                SessionService sessionService2 = rechargePanel.service;
                // A destroyed or paused panel, or a newer generation, means this reply is outdated
                // and is dropped.
                boolean stale = rechargePanel.destroyed || rechargePanel.paused || this.index != rechargePanel.generation;
                if (stale) return;
                if (!rechargePanel.sessionKey.equals(sessionService2.accountKey())) return;
                if (success && response != null) {
                    JSONObject settings = sessionService2.easyStartSettings();
                    // Trial routes are considered only when the mode is not "trial" and
                    // subtitle_only is false.
                    boolean includeTrial = !"trial".equals(settings.optString("mode")) && !settings.optBoolean("subtitle_only");
                    rechargePanel.order = TranslationRouteUtils.findMatchingRoute(response.optJSONArray("routes"), response, settings.optString("language", "en"), includeTrial);
                    // An empty estimate adds no line to the layout.
                    String balanceLine = ContinuationHelpers.estimateLiveDuration(payment.optString("available_micro"), rechargePanel.order);
                    if (!balanceLine.isEmpty()) {
                        rechargePanel.addText(layout, balanceLine.concat("（按讲话时长估算）"), 14);
                    }
                }
                // Runs after a failed request too, so the follow-up fetch is not skipped.
                rechargePanel.fetchAsync(new ControllerTask(rechargePanel, 0), new RechargeResultHandler(rechargePanel, layout, 1));
                return;
            }
        }
    }
}
