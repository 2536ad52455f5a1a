/*
 * Posts a translation error back to the service. run casts owner to SessionCallbacks, which throws
 * ClassCastException otherwise, then passes the stored duration, delay, text and final flag to
 * SessionService.onTranslationError with the callbacks' service.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Carries the arguments for SessionService.onTranslationError. owner must be a SessionCallbacks, and
 * both kinds make the same call.
 */
public final class SessionCallTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long durationMs;
    public final long delayMs;
    public final boolean isFinal;
    public final String text;

    /**
     * startTime is stored as durationMs and timestamp as delayMs, unchanged. The last argument
     * becomes kind.
     */
    public SessionCallTask(Object obj, long startTime, long timestamp, String text, boolean isFinal, int i) {
        this.kind = i;
        this.owner = obj;
        this.durationMs = startTime;
        this.delayMs = timestamp;
        this.text = text;
        this.isFinal = isFinal;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        int kind = this.kind;
        SessionCallbacks captionCallbacks = (SessionCallbacks) this.owner;
        boolean z = this.isFinal;
        switch (kind) {
            case 0:
                SessionService.onTranslationError(captionCallbacks.service,
                        durationMs, delayMs, this.text, z);
                break;
            default:
                SessionService.onTranslationError(captionCallbacks.service,
                        durationMs, delayMs, this.text, z);
                break;
        }
    }
}
