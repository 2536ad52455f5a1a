/*
 * Turns listener events from a translation stream into work for SessionService. Open, close,
 * status, error, subtitle, flag and retry events are wrapped in task objects and posted to
 * service.mainHandler, so their handling runs on that handler's thread in posting order. Audio and
 * translated-text events call SessionService static methods at once on the calling thread. Every
 * task and call carries the sessionId and sequenceId fixed at construction.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Listener adapter that passes the sessionId and sequenceId captured at construction with every
 * call. kind 0 and the other kinds differ only in the kind given to SessionCallTask. The other
 * callbacks act the same for every kind.
 */
public final class SessionCallbacks implements TranslationListener, StreamListener {
    public final int kind;
    public final SessionService service;
    public final long sessionId;
    public final long sequenceId;

    public SessionCallbacks(SessionService sessionService, long sessionId, long sequenceId, int kind) {
        this.kind = kind;
        this.service = sessionService;
        this.sessionId = sessionId;
        this.sequenceId = sequenceId;
    }

    @Override
    public final void onOpen() {
        int kind = this.kind;
        SessionService sessionService = this.service;
        switch (kind) {
            case 0:
                // onOpen posts SessionTimerTask with code 0 and onClose posts the same task type
                // with code 1, so the task tells the two events apart only by that code.
                sessionService.mainHandler.post(new SessionTimerTask(this, this.sessionId, this.sequenceId, 0));
                return;
            default:
                sessionService.mainHandler.post(new SessionTimerTask(this, this.sessionId, this.sequenceId, 0));
                return;
        }
    }

    @Override
    public final void onClose() {
        int kind = this.kind;
        SessionService sessionService = this.service;
        switch (kind) {
            case 0:
                sessionService.mainHandler.post(new SessionTimerTask(this, this.sessionId, this.sequenceId, 1));
                return;
            default:
                sessionService.mainHandler.post(new SessionTimerTask(this, this.sessionId, this.sequenceId, 1));
                return;
        }
    }

    /**
     * Reports are dropped; nothing is posted or stored.
     */
    @Override
    public void report(boolean flag, boolean otherFlag, String text, String detail) {
    }

    @Override
    public final void onError(String message) {
        switch (this.kind) {
            case 0:
                // Errors take the status path with flag false, so they reach the main thread as a
                // SessionCallTask like any status.
                onStatus(message, false);
                return;
            default:
                onStatus(message, false);
                return;
        }
    }

    @Override
    public final void onBinary2(String name, byte[] data) {
        switch (this.kind) {
            case 0:
                // Called directly on the listener's thread rather than posted to mainHandler.
                SessionService.onTranslatedAudio(this.service, this.sessionId, this.sequenceId, name, data);
                return;
            default:
                SessionService.onTranslatedAudio(this.service, this.sessionId, this.sequenceId, name, data);
                return;
        }
    }

    @Override
    public final void onNamedMessage(String name, String text) {
        switch (this.kind) {
            case 0:
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                SessionService sessionService = this.service;
                // currentSegmentId is read now, on the listener's thread, so the task carries the
                // segment that was current when the message arrived, even if it has moved on by
                // the time the handler runs the task.
                long pendingAudioSeq = sessionService.currentSegmentId();
                sessionService.mainHandler.post(new SubtitleTask(sessionService, this.sessionId, this.sequenceId, text, pendingAudioSeq, name));
                return;
            default:
                HttpClient clientConfig2 = SessionService.HTTP_CLIENT;
                SessionService sessionService2 = this.service;
                long pendingAudioSeq2 = sessionService2.currentSegmentId();
                sessionService2.mainHandler.post(new SubtitleTask(sessionService2, this.sessionId, this.sequenceId, text, pendingAudioSeq2, name));
                return;
        }
    }

    @Override
    public final void onFlaggedMessage(String name, String text, boolean flag) {
        switch (this.kind) {
            case 0:
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                SessionService sessionService = this.service;
                long pendingAudioSeq = sessionService.currentSegmentId();
                // Uses the SubtitleTask constructor that takes the segment id before name and
                // text; onNamedMessage uses the one that takes text first.
                sessionService.mainHandler.post(new SubtitleTask(sessionService, this.sessionId, this.sequenceId, pendingAudioSeq, name, text));
                return;
            default:
                HttpClient clientConfig2 = SessionService.HTTP_CLIENT;
                SessionService sessionService2 = this.service;
                long pendingAudioSeq2 = sessionService2.currentSegmentId();
                sessionService2.mainHandler.post(new SubtitleTask(sessionService2, this.sessionId, this.sequenceId, pendingAudioSeq2, name, text));
                return;
        }
    }

    @Override
    public void retry(String reason) {
        HttpClient clientConfig = SessionService.HTTP_CLIENT;
        SessionService sessionService = this.service;
        long pendingAudioSeq = sessionService.currentSegmentId();
        // Has no kind switch; RetryTask always gets 1 as its last argument, and the segment id is
        // read at call time as in the subtitle events.
        sessionService.mainHandler.post(new RetryTask(sessionService, this.sessionId, this.sequenceId, pendingAudioSeq, reason, 1));
    }

    @Override
    public final void onFlag(String text, boolean flag) {
        switch (this.kind) {
            case 0:
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                SessionService sessionService = this.service;
                long pendingAudioSeq = sessionService.currentSegmentId();
                // The flag and text go to a FlagTask together with the segment id read at call
                // time.
                sessionService.mainHandler.post(new FlagTask(sessionService, this.sessionId, this.sequenceId, pendingAudioSeq, flag, text));
                return;
            default:
                HttpClient clientConfig2 = SessionService.HTTP_CLIENT;
                SessionService sessionService2 = this.service;
                long pendingAudioSeq2 = sessionService2.currentSegmentId();
                sessionService2.mainHandler.post(new FlagTask(sessionService2, this.sessionId, this.sequenceId, pendingAudioSeq2, flag, text));
                return;
        }
    }

    @Override
    public final void onRemove(String text) {
        switch (this.kind) {
            case 0:
                // Passed straight to SessionService.onTranslatedText on the listener's thread,
                // like onBinary2.
                SessionService.onTranslatedText(this.service, this.sessionId, this.sequenceId, text);
                return;
            default:
                SessionService.onTranslatedText(this.service, this.sessionId, this.sequenceId, text);
                return;
        }
    }

    @Override
    public final void onStatus(String status, boolean flag) {
        int kind = this.kind;
        SessionService sessionService = this.service;
        switch (kind) {
            case 0:
                // kind 0 gives SessionCallTask a last argument of 0; any other kind gives 1.
                sessionService.mainHandler.post(new SessionCallTask(this, this.sessionId, this.sequenceId, status, flag, 0));
                return;
            default:
                sessionService.mainHandler.post(new SessionCallTask(this, this.sessionId, this.sequenceId, status, flag, 1));
                return;
        }
    }
}
