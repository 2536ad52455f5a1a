package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Posted by SessionStartTask when the hosted start went stale before any hosted session was
 * created: kind 0 before the membership check, kind 1 after it. No session exists on the server,
 * so the start intent saved for this request is dropped while the same login holds, which keeps
 * it from blocking the next start.
 */
public final class StaleSessionTask implements Runnable {
    public final int kind;
    public final SessionService service;
    public final long authEpoch;
    public final String accessToken;
    public final HostedQuote request;

    public StaleSessionTask(SessionService service, long authEpoch, String accessToken, HostedQuote request, int kind) {
        this.kind = kind;
        this.service = service;
        this.authEpoch = authEpoch;
        this.accessToken = accessToken;
        this.request = request;
    }

    @Override
    public final void run() {
        if (service.isCurrentSession(authEpoch, accessToken)) {
            service.clearHostedIntent(request.requestId);
        }
    }
}
