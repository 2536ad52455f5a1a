/*
 * Support panel operation that, when handed a result handler, sends an account action for the
 * payload's id through the panel's session service.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class SessionCallback implements SupportPanelOperation {
    public final int mode;
    public final SupportPanel owner;
    public final JSONObject payload;

    public SessionCallback(SupportPanel supportPanel, JSONObject jSONObject, int i) {
        this.mode = i;
        this.owner = supportPanel;
        this.payload = jSONObject;
    }

    @Override
    public final void onResult(PanelResponseHandler responseHandler) {
        // Mode 0 runs item operation 2 on the payload id with the handler as given. Every other
        // mode runs operation 3, with the handler wrapped in an ReconcilingResultCallback.
        switch (this.mode) {
            case 0: {
                SessionService service = this.owner.sessionService;
                String optString = this.payload.optString("id");
                service.submitAccountAction(responseHandler, new ApiOperationTask(2, optString));
                return;
            }
            default: {
                SessionService service2 = this.owner.sessionService;
                String optString2 = this.payload.optString("id");
                // The ReconcilingResultCallback is built with mode 0 and receives the service as
                // well as the handler.
                service2.submitAccountAction(new ReconcilingResultCallback(service2, responseHandler, 0), new ApiOperationTask(3, optString2));
                return;
            }
        }
    }
}
