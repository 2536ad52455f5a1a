package unnamed;

/**
 * Delayed steps of a RealtimeSpeechSession: kind 0 closes a session whose finish the server did
 * not confirm in time, kind 1 makes the single reconnect attempt after a failed first connect.
 */
public final class SessionAction implements Runnable {
    public final RealtimeSpeechSession session;
    public final int kind;

    public SessionAction(RealtimeSpeechSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                session.closeSession();
                return;
            default:
                session.connect();
                return;
        }
    }
}
