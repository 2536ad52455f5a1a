package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * A translation session's report that its voice and sentence boundaries went out of step
 * (TranslationListener.retry, SessionListener.onStatus), posted to the main thread. While the
 * session, connection and current segment are still the ones it was posted for, the reason goes
 * to onAudioBoundary, which falls back to subtitles for the known boundary faults.
 */
public final class RetryTask implements Runnable {
    public final int kind;
    public final SessionService service;
    public final long sessionEpoch;
    public final long connectionEpoch;
    public final long segmentId;
    public final String reason;

    public RetryTask(SessionService service, long sessionEpoch, long connectionEpoch, long segmentId, String reason, int kind) {
        this.kind = kind;
        this.service = service;
        this.sessionEpoch = sessionEpoch;
        this.connectionEpoch = connectionEpoch;
        this.segmentId = segmentId;
        this.reason = reason;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        if (service.destroyed || service.sessionEpoch != sessionEpoch || service.connectionEpoch != connectionEpoch
                || service.currentSegmentId() != segmentId) {
            return;
        }
        service.onAudioBoundary(0L, reason, false);
    }
}
