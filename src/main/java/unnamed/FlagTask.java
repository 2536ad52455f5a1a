package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Shows the latest recognised text in the service status: the source transcript when source is
 * true, else the translation. Dropped when the session, the connection or the audio segment has
 * moved on since it was posted.
 */
public final class FlagTask implements Runnable {
    public final SessionService service;
    public final long sessionId;
    public final long connectionId;
    public final long segmentId;
    public final boolean source;
    public final String text;

    public FlagTask(SessionService service, long sessionId, long connectionId, long segmentId, boolean source, String text) {
        this.service = service;
        this.sessionId = sessionId;
        this.connectionId = connectionId;
        this.segmentId = segmentId;
        this.source = source;
        this.text = text;
    }

    @Override
    public void run() {
        SessionService service = this.service;
        if (service.destroyed || service.sessionEpoch != this.sessionId || service.connectionEpoch != this.connectionId
                || service.currentSegmentId() != this.segmentId) {
            return;
        }
        String value = this.text == null ? "" : this.text;
        if (this.source) {
            service.status.sourceText = value;
        } else {
            service.status.translatedText = value;
        }
        service.publishStatus();
    }
}
