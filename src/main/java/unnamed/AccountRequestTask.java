package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * One account request to the membership server, run on the service's I/O thread. kind picks it:
 * 0 registers with an SMS code, 1 resets the password with a code, 2 binds an email (logged in),
 * 3 logs in with a password. The answer is posted to the main thread, where results from an
 * older authEpoch are dropped.
 */
public final class AccountRequestTask implements Runnable {
    public final int kind;
    public final SessionService service;
    public final String base;
    public final MembershipApiClient client;
    /** Phone (register), account or email (reset), email (bind) or account name (login). */
    public final String identifier;
    /** Code channel for a reset, SMS or EMAIL; the installation id for a login. */
    public final String channel;
    public final String password;
    public final String challengeId;
    public final String code;
    public final JSONObject agreements;
    public final long epoch;
    public final ServiceResultCallback callback;

    /** Log in. */
    public AccountRequestTask(SessionService service, String base, String accountName, String password,
            String installationId, long epoch) {
        this(3, service, base, null, accountName, installationId, password, null, null, null, epoch, null);
    }

    /** Register (kind 0): phone, password, the code's challenge id, the code and the accepted agreements. */
    public AccountRequestTask(SessionService service, String base, String phone, String password, String challengeId,
            String code, JSONObject agreements, long epoch, RegisterCallback callback, int kind) {
        this(kind, service, base, null, phone, null, password, challengeId, code, agreements, epoch, callback);
    }

    /** Reset the password (kind 1): account, code channel, challenge id, code and new password. */
    public AccountRequestTask(SessionService service, String base, String identifier, String channel, String challengeId,
            String code, String newPassword, long epoch, ResponseHandler callback, int kind) {
        this(kind, service, base, null, identifier, channel, newPassword, challengeId, code, null, epoch, callback);
    }

    /** Bind an email to the logged-in account, confirmed by the current password. */
    public AccountRequestTask(SessionService service, MembershipApiClient client, String email, String challengeId,
            String code, String password, long epoch, ResponseHandler callback, int kind) {
        this(2, service, null, client, email, null, password, challengeId, code, null, epoch, callback);
    }

    public AccountRequestTask(int kind, SessionService service, String base, MembershipApiClient client, String identifier,
            String channel, String password, String challengeId, String code, JSONObject agreements, long epoch,
            ServiceResultCallback callback) {
        this.kind = kind;
        this.service = service;
        this.base = base;
        this.client = client;
        this.identifier = identifier;
        this.channel = channel;
        this.password = password;
        this.challengeId = challengeId;
        this.code = code;
        this.agreements = agreements;
        this.epoch = epoch;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        try {
            switch (kind) {
                case 0: {
                    JSONObject body = new JSONObject().put("phone", identifier).put("password", password)
                            .put("challenge_id", challengeId).put("code", code).put("agreements", agreements);
                    ApiResult result = new MembershipApiClient(base, "").postJson("/api/v1/auth/register", body, false);
                    service.mainHandler.post(new SessionTask5(service, epoch, callback, result, 10));
                    return;
                }
                case 1: {
                    JSONObject body = new JSONObject().put("account", identifier).put("channel", channel)
                            .put("challenge_id", challengeId).put("code", code).put("new_password", password);
                    ApiResult result = new MembershipApiClient(base, "").postJson("/api/v1/auth/password/reset", body, false);
                    service.mainHandler.post(new ResetResult(service, epoch, (ResponseHandler) callback, result));
                    return;
                }
                case 2: {
                    JSONObject body = new JSONObject().put("email", identifier).put("challenge_id", challengeId)
                            .put("code", code).put("password", password);
                    ApiResult result = client.postJson("/api/v1/account/email", body, true);
                    service.mainHandler.post(new SessionTask5(service, epoch, callback, result, 16));
                    return;
                }
                default: {
                    ApiResult result = new MembershipApiClient(base, "").loginWithPassword(identifier, password, channel);
                    service.mainHandler.post(new SessionTask5((Object) service, epoch, base, result, 6));
                }
            }
        } catch (Exception e) {
            // Register failures go to kind 11, bind failures to 17, the others to kind 3.
            int failureKind = kind == 0 ? 11 : kind == 2 ? 17 : 3;
            service.mainHandler.post(new SessionTask5(service, epoch, e, callback, failureKind));
        }
    }

    /** Ends a password reset on the main thread, unless the account state moved on meanwhile. */
    public static final class ResetResult implements Runnable {
        public final SessionService service;
        public final long epoch;
        public final ResponseHandler callback;
        public final ApiResult result;

        public ResetResult(SessionService service, long epoch, ResponseHandler callback, ApiResult result) {
            this.service = service;
            this.epoch = epoch;
            this.callback = callback;
            this.result = result;
        }

        @Override
        public final void run() {
            SessionService service = this.service;
            if (service.destroyed || service.authEpoch != epoch) {
                return;
            }
            service.status.accountBusy = false;
            service.status.message = "密码已重置，请使用新密码登录";
            service.publishStatus();
            service.notifyResult(callback, true, service.status.message, (JSONObject) result.body);
        }
    }
}
