/*
 * Starts a hosted session in two stages. Stage 0 reposts the same data as stage 1 on the service's
 * ioExecutor, where the blocking calls run. Stage 1 checks that the id, key and epoch are still
 * current, requires an active membership, and rechecks currency. It then creates the hosted
 * session, verifies it against the quote and builds a PendingSession with its lease. Each outcome
 * is posted to mainHandler: SessionTask4 on success, StaleSessionTask when the session changed,
 * StartResultTask on failure.
 */
package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class SessionStartTask implements Runnable {
    public final int stage;
    public final SessionService service;
    public final long sessionId;
    public final String sessionKey;
    public final long version;
    public final MembershipApiClient client;
    public final ServiceResultCallback callback;
    public final HostedQuote request;

    public SessionStartTask(SessionService sessionService, long id, String key, long epoch, HostedQuote sessionContext, MembershipApiClient membershipApiClient, ServiceResultCallback startSessionCallback, int stage) {
        this.stage = stage;
        this.service = sessionService;
        this.sessionId = id;
        this.sessionKey = key;
        this.version = epoch;
        this.request = sessionContext;
        this.client = membershipApiClient;
        this.callback = startSessionCallback;
    }

    @Override
    public final void run() {
        switch (stage) {
            case 0:
                SessionService sessionService = service;
                long id = sessionId;
                String key = sessionKey;
                long epoch = version;
                HostedQuote sessionContext = request;
                MembershipApiClient client = this.client;
                ServiceResultCallback callback = this.callback;
                sessionService.ioExecutor.execute(new SessionStartTask(sessionService, id, key, epoch, sessionContext, client, callback, 1));
                return;
            default:
                SessionService sessionService2 = service;
                long sessionId = this.sessionId;
                String session = this.sessionKey;
                long version = this.version;
                HostedQuote request = this.request;
                MembershipApiClient membershipApiClient = this.client;
                ServiceResultCallback serviceResultCallback = this.callback;
                HttpClient httpClient = SessionService.HTTP_CLIENT;
                sessionService2.getClass();
                JSONObject sessionStartInfo = null;
                Exception sessionEndReason;
                boolean eligibleForRetry = true;
                PendingSession pendingSession;
                Object upstream;
                // Set once the hosted session is being created; earlier failures keep eligibleForRetry
                boolean requestStarted = false;
                try {
                    if (!sessionService2.isCurrentSession(sessionId, session) || sessionService2.sessionEpoch != version) {
                        // Reason 0: the session was already stale before any network call.
                        sessionService2.mainHandler.post(new StaleSessionTask(sessionService2, sessionId, session, request, 0));
                        return;
                    } else {
                        upstream = membershipApiClient.fetchMembershipStatus().body;
                        if (!MembershipApiClient.isMembershipActive((JSONObject) upstream, true)) {
                            throw new MembershipException("MEMBERSHIP_REQUIRED", false);
                        }
                        // Rechecked because the membership fetch blocks, and the session may have
                        // been replaced in the meantime.
                        if (sessionService2.isCurrentSession(sessionId, session) && sessionService2.sessionEpoch == version) {
                            requestStarted = true;
                            ApiResult result = membershipApiClient.createHostedSession(request.requestId, request.quoteJson.optString("id"));
                            sessionStartInfo = (JSONObject) result.body;
                            request.verifySnapshot(sessionStartInfo);
                            pendingSession = new PendingSession(membershipApiClient, sessionStartInfo.getString("membership_lease_id"), sessionId, session);
                            pendingSession.hostedSessionId = sessionStartInfo.getString("id");
                            pendingSession.allowanceMillis = MembershipApiClient.resolveEndsAt((JSONObject) upstream, true);
                            // Pairs the server time from the response with
                            // SystemClock.elapsedRealtime(), a monotonic clock unaffected by
                            // wall-clock changes.
                            pendingSession.clock.setLease(result.serverTime, SystemClock.elapsedRealtime(), pendingSession.allowanceMillis, 0L);
                            sessionService2.mainHandler.post(new SessionTask4(sessionService2, sessionId, session, version, pendingSession, sessionStartInfo, membershipApiClient, serviceResultCallback));
                            return;
                        }
                        // Reason 1: the session went stale during the membership fetch, so no
                        // hosted session was created.
                        sessionService2.mainHandler.post(new StaleSessionTask(sessionService2, sessionId, session, request, 1));
                        return;
                    }
                } catch (Exception ex) {
                    sessionEndReason = ex;
                }
                // Failures before createHostedSession keep retry allowed, including an inactive
                // membership. After it, retry stays allowed only for a MembershipException with
                // code QUOTE_EXPIRED or RESOURCE_NOT_FOUND thrown before a session was returned.
                // Example: verifySnapshot throwing after creation leaves sessionStartInfo set, so
                // retry is off.
                if (requestStarted) {
                    if (sessionStartInfo != null || !(sessionEndReason instanceof MembershipException)) {
                        eligibleForRetry = false;
                    } else {
                        String errorCode = ((MembershipException) sessionEndReason).code;
                        if (!"QUOTE_EXPIRED".equals(errorCode) && !"RESOURCE_NOT_FOUND".equals(errorCode)) {
                            eligibleForRetry = false;
                        }
                    }
                }
                // A hosted session that was created but not handed on is stopped; errors from
                // stopping are dropped so the original failure is the one reported.
                if (sessionStartInfo != null) {
                    try {
                        membershipApiClient.stopHostedSession(sessionStartInfo.getString("id"));
                    } catch (Exception ignored) {
                    }
                }
                sessionService2.mainHandler.post(new StartResultTask(sessionService2, sessionId, session, eligibleForRetry, request, version, sessionEndReason, serviceResultCallback));
        }
    }
}
