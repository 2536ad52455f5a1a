/*
 * Runs deferred work for a SessionListener using the time captured when the task was scheduled:
 * kind 0 restarts audio capture, and any other kind finishes a preview.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class SessionListenerTask implements Runnable {

    public final int kind;
    public final SessionListener owner;
    public final long time;

    public SessionListenerTask(SessionListener context, long anchor, int quality) {
        this.kind = quality;
        this.owner = context;
        this.time = anchor;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionListener scheduler = owner;
                long time = this.time;
                // The captured time acts as a session epoch, so a task from an earlier session, or
                // one that runs after destroy or during stop, does nothing.
                if (!scheduler.service.destroyed
                        && scheduler.service.sessionEpoch == time
                        && !scheduler.service.stopping) {
                    scheduler.service.restartAudioCapture(time);
                }
                break;
            default:
                SessionListener context = owner;
                long timestamp = this.time;
                SessionService gate = context.service;
                HttpClient config = SessionService.HTTP_CLIENT;
                gate.finishPreview(timestamp, true);
                break;
        }
    }
}
