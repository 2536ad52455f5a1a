package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.IOException;

/**
 * Kind 1 sends the session memory's pending sources to be organized. A failed or cancelled run is
 * recorded by the organizer itself (lastOutcome, failedCount) and shows in its status.
 */
public final class MemoryIndexTask implements Runnable {
    public final SessionService service;
    public final MemoryOrganizer memory;
    public final int kind;

    public MemoryIndexTask(SessionService service, MemoryOrganizer memory, int kind) {
        this.service = service;
        this.memory = memory;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            this.memory.flush();
        } catch (IOException e) {
            // Already counted by the organizer; the next remembered source triggers another run.
        }
    }
}
