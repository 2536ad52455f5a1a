package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * One poll of the output drain: kind 0 goes on waiting for a stop, kind 1 for a reconnect.
 * The service itself drops a poll whose epochs are stale.
 */
public final class DrainCheckTask implements Runnable {
    public final SessionService service;
    public final long epoch;
    public final long connection;
    public final long deadline;
    public final int kind;

    public DrainCheckTask(SessionService service, long epoch, long connection, long deadline, int kind) {
        this.service = service;
        this.epoch = epoch;
        this.connection = connection;
        this.deadline = deadline;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == 0) {
            this.service.awaitOutputDrain(this.epoch, this.connection, this.deadline);
        } else {
            this.service.reopenTranslation(this.epoch, this.connection, this.deadline);
        }
    }
}
