/*
 * Acts on a VolcTranslateSession according to kind: kind 0 checks for a connection timeout, and
 * any other kind finishes the session.
 */
package unnamed;

public final class ConnectionTimeoutTask implements Runnable {
    public final int kind;
    public final VolcTranslateSession session;

    @Override
    public final void run() {
        int kind = this.kind;
        VolcTranslateSession volcTranslateSession = this.session;
        switch (kind) {
            case 0:
                // Fails the session only if it is neither ready nor already stopping, so a run
                // after a successful connect or a stop does nothing.
                if (!volcTranslateSession.sessionState.ready && !volcTranslateSession.stopping) {
                    volcTranslateSession.failSession("豆包连接超时，请检查网络和豆包凭据", true);
                    return;
                }
                return;
            default:
                volcTranslateSession.finishSession();
                return;
        }
    }

    public ConnectionTimeoutTask(VolcTranslateSession volcTranslateSession, int kind) {
        this.kind = kind;
        this.session = volcTranslateSession;
    }
}
