package unnamed;

import com.dorneto.livetranslator.SessionService;
import org.json.JSONObject;

/**
 * Hands an account request's result to an AccountCallback, unless the service is gone by then.
 */
public final class AccountStateHandler implements ServiceResultCallback {
    public final SessionService service;
    public final AccountCallback callback;
    public final int kind;

    public AccountStateHandler(SessionService service, AccountCallback callback, int kind) {
        this.service = service;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(String message, JSONObject result, boolean success) {
        if (!service.destroyed) {
            callback.onResult(message, result, success);
        }
    }
}
