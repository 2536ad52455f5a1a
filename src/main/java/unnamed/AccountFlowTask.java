package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Asks the membership server to send a verification code, run on the service's I/O thread.
 * action is the code's purpose (REGISTER, RESET_PASSWORD, BIND_EMAIL or CANCEL_ACCOUNT) and
 * channel is SMS or EMAIL. The answer (challenge_id) goes back through SessionTask5 kind 14, a
 * failure through kind 15; both are dropped there once authEpoch has moved on.
 */
public final class AccountFlowTask implements Runnable {
    public final SessionService service;
    public final String base;
    /** The access token for the flows that need a login, else null. */
    public final String token;
    /** Phone or email the code is sent to. */
    public final String identifier;
    public final String channel;
    public final String action;
    public final long epoch;
    public final ServiceResultCallback callback;

    public AccountFlowTask(SessionService service, String base, String token, String identifier, String channel,
            String action, long epoch, ServiceResultCallback callback) {
        this.service = service;
        this.base = base;
        this.token = token;
        this.identifier = identifier;
        this.channel = channel;
        this.action = action;
        this.epoch = epoch;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        try {
            JSONObject body = new JSONObject().put("target", identifier).put("channel", channel).put("purpose", action);
            ApiResult result = new MembershipApiClient(base, token).postJson("/api/v1/auth/verification-codes", body,
                    token != null);
            service.mainHandler.post(new SessionTask5(service, epoch, callback, result, 14));
        } catch (Exception e) {
            service.mainHandler.post(new SessionTask5(service, epoch, callback, e, 15));
        }
    }
}
