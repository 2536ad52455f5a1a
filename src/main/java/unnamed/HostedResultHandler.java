package unnamed;

import com.dorneto.livetranslator.SessionService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the hosted session the server returned after a restore by request (kind 0), a stop
 * (kind 1) or a status read (kind 3),
 * saves it as the local record and answers the caller with {session}. A restore that finds no
 * session on the server clears the unconfirmed start.
 */
public final class HostedResultHandler implements ServiceResultCallback {
    public final SessionService service;
    public final ServiceResultCallback callback;
    public final int kind;

    public HostedResultHandler(SessionService service, ServiceResultCallback callback, int kind) {
        this.service = service;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(String message, JSONObject result, boolean success) {
        if (!success || result == null) {
            // A restore (kind 0) that the server answers with no session for the request: that
            // start was never made, so its saved intent is dropped.
            if (kind == 0 && new MembershipException("RESOURCE_NOT_FOUND", false).getMessage().equals(message)) {
                try {
                    service.clearHostedIntent(service.store.loadKnowledge(service.account.getString("account_id"), "hostedstate")
                            .getJSONObject("intent").getString("start_request_id"));
                    message = "服务器没有这次开始请求的场次，未确认的开始已清除，可以重新开始。";
                } catch (Exception ignored) {
                    // The intent stays and the server's answer is shown.
                }
            }
            service.notifyResult(callback, false, message, result);
            return;
        }
        if (!service.saveHostedSession(result)) {
            service.notifyResult(callback, false, service.status.accountMessage, null);
            return;
        }
        try {
            service.notifyResult(callback, true, message, new JSONObject().put("session", result));
        } catch (JSONException e) {
            service.notifyResult(callback, false, message, null);
        }
    }
}
