/*
 * Runnable that closes a hosted translation session. Kind 0 closes it with a connection-timeout
 * reason and the flag set to true, while any other kind passes a blank reason and false.
 */
package unnamed;

public final class SessionTimeoutTask implements Runnable {
    public final int kind;
    public final HostedTranslationSession session;

    public SessionTimeoutTask(HostedTranslationSession hostedTranslationSession, int i) {
        this.kind = i;
        this.session = hostedTranslationSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        HostedTranslationSession hostedTranslationSession = this.session;
        switch (i) {
            case 0:
                // The closed check and the shutdown both happen inside the session's lock, so a
                // session that is already closed, or one closed by another thread first, is not
                // shut down again.
                synchronized (hostedTranslationSession) {
                    if (!hostedTranslationSession.closed) {
                        hostedTranslationSession.shutdown("HOSTED_CONNECTION_TIMEOUT", true);
                    }
                }
                return;
            default:
                synchronized (hostedTranslationSession) {
                    if (!hostedTranslationSession.closed) {
                        hostedTranslationSession.shutdown("", false);
                    }
                }
                return;
        }
    }
}
