/*
 * Runnable that reacts to a session ending and dispatches on kind. Kind 0 treats owner as a
 * SessionService and reopens translation. Any other kind treats owner as a SessionListener and
 * settles its service. Both paths set a deadline 15 seconds ahead on the elapsedRealtime clock,
 * which keeps counting through sleep and ignores wall-clock changes.
 */
package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

public final class ConnectionEndTask implements Runnable {
    public final int kind;

    public final long sessionId;
    public final long token;
    public final Object owner;

    public ConnectionEndTask(Object owner, long sessionId, long token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        long sessionId = this.sessionId;
        long token = this.token;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                SessionService sessionService = (SessionService) owner;
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                sessionService.getClass();
                sessionService.reopenTranslation(sessionId, token, SystemClock.elapsedRealtime() + 15000);
                return;
            default:
                SessionListener sessionListener = (SessionListener) owner;
                // The end event is dropped if the service was destroyed or a newer session began,
                // because sessionId must still equal sessionEpoch.
                if (!sessionListener.service.destroyed && sessionListener.service.sessionEpoch == sessionId) {
                    SessionService service = sessionListener.service;
                    // A service that is already stopping only waits, up to 15 seconds, for output
                    // to drain. Otherwise the session is stopped.
                    if (service.stopping) {
                        service.awaitOutputDrain(sessionId, token, SystemClock.elapsedRealtime() + 15000);
                        return;
                    } else {
                        service.stopSession("托管会话结束，已请求结算");
                        return;
                    }
                }
                return;
        }
    }
}
