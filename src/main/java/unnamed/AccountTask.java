package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Cancels the logged-in account (kind 3), confirmed by the password and a verification code,
 * run on the service's I/O thread. Success goes back through SessionTask5 kind 2, which clears
 * the local login; a failure through kind 18. The server may refuse with
 * ACCOUNT_CANCELLATION_BLOCKED.
 */
public final class AccountTask implements Runnable {
    public final SessionService service;
    /** The membership client captured with the login the request was made under. */
    public final MembershipApiClient client;
    public final String password;
    public final String challengeId;
    public final String code;
    /** SMS or EMAIL, the channel the code was sent through. */
    public final String channel;
    public final long epoch;
    public final ResponseHandler callback;
    public final int kind;

    public AccountTask(SessionService service, MembershipApiClient client, String password, String challengeId,
            String code, String channel, long epoch, ResponseHandler callback, int kind) {
        this.service = service;
        this.client = client;
        this.password = password;
        this.challengeId = challengeId;
        this.code = code;
        this.channel = channel;
        this.epoch = epoch;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        try {
            JSONObject body = new JSONObject().put("password", password).put("challenge_id", challengeId)
                    .put("code", code).put("channel", channel);
            ApiResult result = client.postJson("/api/v1/account/cancel", body, true);
            service.mainHandler.post(new SessionTask5(service, epoch, callback, result, 2));
        } catch (Exception e) {
            service.mainHandler.post(new SessionTask5(service, epoch, e, callback, 18));
        }
    }
}
