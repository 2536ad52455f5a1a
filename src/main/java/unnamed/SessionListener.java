/*
 * Bridges stream callbacks for one user and session into SessionService. Open, close, error, text,
 * flag and status events are wrapped in task objects and posted to the service's main handler, so
 * they run on that handler's thread in posting order. Translated audio and removals call static
 * SessionService methods directly on the calling thread. Text, flag and status events read the
 * current segment id before posting, so each task carries the segment that was active when the
 * event fired.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class SessionListener implements StreamListener {
    public final SessionService service;
    public final long userId;
    public final long sessionId;

    public SessionListener(SessionService service, long userId, long sessionId) {
        this.service = service;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    @Override
    public final void onOpen() {
        service.mainHandler.post(new SessionListenerTask(this, userId, 0));
    }

    @Override
    public final void onClose() {
        service.mainHandler.post(new ConnectionEndTask(this, userId, sessionId, 1));
    }

    @Override
    public final void onError(String error) {
        service.mainHandler.post(new TaskRunnable2(this, userId, error, 7));
    }

    @Override
    public final void onBinary2(String tag, byte[] data) {
        SessionService.onTranslatedAudio(service, userId, sessionId, tag, data);
    }

    @Override
    public final void onNamedMessage(String name, String text) {
        HttpClient config = SessionService.HTTP_CLIENT;
        SessionService svc = service;
        long seq = svc.currentSegmentId();
        svc.mainHandler.post(new SubtitleTask(svc, userId, sessionId, text, seq, name));
    }

    @Override
    public final void onFlaggedMessage(String name, String text, boolean flag) {
        HttpClient config = SessionService.HTTP_CLIENT;
        SessionService svc = service;
        long seq = svc.currentSegmentId();
        svc.mainHandler.post(new SubtitleTask(svc, userId, sessionId, seq, name, text));
        // A flagged message with non-blank text also posts a SessionListenerTask of kind 1, queued
        // after its subtitle task.
        if (flag && text != null && !text.trim().isEmpty()) {
            svc.mainHandler.post(new SessionListenerTask(this, userId, 1));
        }
    }

    @Override
    public final void onFlag(String name, boolean flag) {
        HttpClient config = SessionService.HTTP_CLIENT;
        SessionService svc = service;
        long seq = svc.currentSegmentId();
        svc.mainHandler.post(new FlagTask(svc, userId, sessionId, seq, flag, name));
    }

    @Override
    public final void onRemove(String text) {
        SessionService.onTranslatedText(service, userId, sessionId, text);
    }

    public final void onStatus(String status) {
        HttpClient config = SessionService.HTTP_CLIENT;
        SessionService svc = service;
        long seq = svc.currentSegmentId();
        svc.mainHandler.post(new RetryTask(svc, userId, sessionId, seq, status, 1));
    }
}
