/*
 * Panel operation that sends an account action through the support panel's session service and
 * routes the reply to the given handler.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class SessionResultCallback implements SupportPanelOperation {
    public final int kind;
    public final SupportPanel panel;
    public final JSONObject item;
    public final String payload;

    public SessionResultCallback(SupportPanel supportPanel, JSONObject jSONObject, String str, int i2) {
        this.kind = i2;
        panel = supportPanel;
        item = jSONObject;
        payload = str;
    }

    @Override
    public final void onResult(PanelResponseHandler panelResponseHandler) {
        // Kind 0 submits an ApiCallTask with code 0 and any other kind uses code 2; both carry the
        // item's id, or an empty string when it is absent, plus the payload.
        switch (this.kind) {
            case 0:
                SessionService sessionService = this.panel.sessionService;
                sessionService.submitAccountAction(panelResponseHandler, new ApiCallTask(0, this.item.optString("id"), this.payload));
                break;
            default:
                SessionService sessionService2 = this.panel.sessionService;
                sessionService2.submitAccountAction(panelResponseHandler, new ApiCallTask(2, this.item.optString("id"), this.payload));
                break;
        }
    }
}
