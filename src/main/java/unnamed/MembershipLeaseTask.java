/*
 * Runnable that carries a service, a sequence number and a pending session, and when run hands the
 * sequence and session to one of two SessionService methods picked by kind. Only the values 1 and
 * 3 lead to checkAccountUnchanged; 0, 2 and every other int, negative or unknown, lead to
 * scheduleMembershipCheck.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class MembershipLeaseTask implements Runnable {
    /**
     * Not range-checked, so any int is accepted and falls through to the default branch.
     */
    public final int kind;
    public final SessionService service;
    /**
     * Forwarded unchanged to whichever service method runs; this task never compares it itself.
     */
    public final long sequence;
    public final PendingSession pendingSession;

    public MembershipLeaseTask(SessionService service, long sequence, PendingSession pendingSession, int kind) {
        this.kind = kind;
        this.service = service;
        this.sequence = sequence;
        this.pendingSession = pendingSession;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        PendingSession pendingSession = this.pendingSession;
        long sequence = this.sequence;
        SessionService sessionService = this.service;
        // Kinds 1 and 3 renew the lease (the heartbeat, a blocking call run on the worker). Kinds
        // 0 and 2, and any other value, check the lease clock on the main thread.
        switch (kind) {
            case 0:
                sessionService.scheduleMembershipCheck(sequence, pendingSession);
                return;
            case 1:
                sessionService.checkAccountUnchanged(sequence, pendingSession);
                return;
            case 2:
                sessionService.scheduleMembershipCheck(sequence, pendingSession);
                return;
            case 3:
                sessionService.checkAccountUnchanged(sequence, pendingSession);
                return;
            default:
                sessionService.scheduleMembershipCheck(sequence, pendingSession);
                return;
        }
    }
}
