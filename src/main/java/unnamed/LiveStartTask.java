package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The start of a translation over the account's own connection (BYOK), in the same stages as the
 * hosted SessionStartTask. Kind 0 reposts itself as kind 1 on the service worker. Kind 1 checks
 * that the membership is ACTIVE and takes a membership lease, then posts kind 2 (started) or
 * kind 3 (failed) to mainHandler. Kind 2 opens the translation while the start is still current,
 * otherwise it releases the lease.
 */
public final class LiveStartTask implements Runnable {
    public final int kind;
    public final SessionService service;
    public final long epoch;
    public final MembershipApiClient client;
    public final long authEpoch;
    public final String accessToken;
    public final JSONObject connection;
    public final PendingSession pending;
    public final JSONObject membership;
    public final Exception error;

    public LiveStartTask(SessionService service, long epoch, MembershipApiClient client, long authEpoch, String accessToken, JSONObject connection, int kind) {
        this(service, epoch, client, authEpoch, accessToken, connection, null, null, null, kind);
    }

    public LiveStartTask(SessionService service, long epoch, MembershipApiClient client, long authEpoch, String accessToken, JSONObject connection, PendingSession pending, JSONObject membership, Exception error, int kind) {
        this.kind = kind;
        this.service = service;
        this.epoch = epoch;
        this.client = client;
        this.authEpoch = authEpoch;
        this.accessToken = accessToken;
        this.connection = connection;
        this.pending = pending;
        this.membership = membership;
        this.error = error;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        switch (kind) {
            case 0:
                service.ioExecutor.execute(new LiveStartTask(service, epoch, client, authEpoch, accessToken, connection, 1));
                return;
            case 1: {
                PendingSession lease = null;
                try {
                    // A stale start makes no network call.
                    if (!service.isCurrentSession(authEpoch, accessToken) || service.sessionEpoch != epoch) {
                        return;
                    }
                    JSONObject status = (JSONObject) client.fetchMembershipStatus().body;
                    if (!MembershipApiClient.isMembershipActive(status, true)) {
                        throw new MembershipException("MEMBERSHIP_REQUIRED", false);
                    }
                    ApiResult result = client.startTranslationSession();
                    lease = new PendingSession(client, ((JSONObject) result.body).getString("id"), authEpoch, accessToken);
                    lease.allowanceMillis = MembershipApiClient.resolveEndsAt(status, true);
                    lease.clock.setLease(result.serverTime, SystemClock.elapsedRealtime(), lease.allowanceMillis, 0L);
                    service.mainHandler.post(new LiveStartTask(service, epoch, client, authEpoch, accessToken, connection, lease, status, null, 2));
                } catch (Exception e) {
                    service.mainHandler.post(new LiveStartTask(service, epoch, client, authEpoch, accessToken, connection, lease, null, e, 3));
                }
                return;
            }
            case 2:
                if (service.isCurrentSession(authEpoch, accessToken) && service.sessionEpoch == epoch && service.status.translating && !service.stopping) {
                    service.membershipSession = pending;
                    service.openSessionMemory(pending.leaseId);
                    // The membership answer carries the member's tuning (e.g. qwen_silence_duration_ms).
                    service.openTranslation(epoch, connection, membership);
                    // Lease renewal and the account check run as for a hosted session.
                    service.leaseFuture = service.ioExecutor.scheduleWithFixedDelay(new MembershipLeaseTask(service, epoch, pending, 1), 10L, 10L, TimeUnit.SECONDS);
                    service.mainHandler.postDelayed(new MembershipLeaseTask(service, epoch, pending, 2), 1000L);
                    service.publishStatus();
                } else {
                    service.closeSession(pending);
                }
                return;
            default:
                if (pending != null) {
                    service.closeSession(pending);
                }
                if (service.isCurrentSession(authEpoch, accessToken) && service.sessionEpoch == epoch) {
                    service.stopSession(TranslationRouteUtils.errorMessageFor(error instanceof MembershipException ? ((MembershipException) error).code : ""));
                }
        }
    }
}
