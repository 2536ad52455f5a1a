/*
 * A Runnable that flushes a MemoryOrganizer only while it is still the service's current
 * sessionMemory, so a task queued for a replaced memory does nothing. Both kinds behave the same,
 * and exceptions from flush are swallowed.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class FlushTask implements Runnable {
    public final int kind;
    public final SessionService service;
    public final MemoryOrganizer writer;

    public FlushTask(SessionService captureService, MemoryOrganizer memoryWriter, int i) {
        this.kind = i;
        this.service = captureService;
        this.writer = memoryWriter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = kind;
        MemoryOrganizer memoryOrganizer = writer;
        SessionService captureService = service;
        HttpClient httpClient = SessionService.HTTP_CLIENT;
        switch (i) {
            case 0:
                // With kind 0, a null service throws NullPointerException here, outside the try.
                // With other kinds, the same null is caught and swallowed.
                captureService.getClass();
                try {
                    // This compares identity, not equality.
                    if (captureService.sessionMemory == memoryOrganizer) {
                        memoryOrganizer.flush();
                    }
                }
                catch (Exception e) {}
                break;
            default:
                try {
                    if (captureService.sessionMemory == memoryOrganizer) {
                        memoryOrganizer.flush();
                    }
                }
                catch (Exception e) {}
                break;
        }
    }
}
