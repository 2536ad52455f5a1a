package unnamed;

import com.dorneto.livetranslator.SessionService;

/** Ends the trial session of the given epoch when its time is up; a later session ignores it. */
public final class TrialTimeout implements Runnable {
    public final SessionService service;
    public final long epoch;
    public final int kind;

    public TrialTimeout(SessionService service, long epoch, int kind) {
        this.service = service;
        this.epoch = epoch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.service.finishPreview(this.epoch, false);
    }
}
