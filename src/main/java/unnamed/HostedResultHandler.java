package unnamed;

import com.dorneto.livetranslator.SessionService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the hosted session the server returned after a restore by request (kind 0), a stop
 * (kind 1) or a status read (kind 3),
 * saves it as the local record and answers the caller with {session}.
 */
public final class HostedResultHandler implements ResultCallback4 {
    public final SessionService service;
    public final ResultCallback4 callback;
    public final int kind;

    public HostedResultHandler(SessionService service, ResultCallback4 callback, int kind) {
        this.service = service;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(String message, JSONObject result, boolean success) {
        if (!success || result == null) {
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
