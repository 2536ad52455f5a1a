package unnamed;

/**
 * Main-thread timers and steps of a BytedanceTtsSocket. Kind 0 is the wait timeout: it ends the
 * session. Kind 1 keeps the stream alive by re-arming that timeout. Kind 2 runs once the socket
 * is open: a sentence waiting for the connection sends StartConnection (event 1), and the
 * session goes on when the server confirms it.
 */
public final class TtsTask implements Runnable {
    public final BytedanceTtsSocket owner;
    public final int kind;

    public TtsTask(BytedanceTtsSocket owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        BytedanceTtsSocket owner = this.owner;
        switch (this.kind) {
            case 0:
                owner.session.fail("配音等待超时，已停止；不会自动重试");
                return;
            case 1:
                if (!owner.closed.get()) {
                    owner.mainHandler.removeCallbacks(owner.timeoutTask);
                    owner.mainHandler.postDelayed(owner.timeoutTask, owner.timeoutMillis);
                }
                return;
            default:
                BidirectionalTtsSession session = owner.session;
                // Only a sentence still waiting for the connection (state 2) moves on to state 3.
                if (!owner.closed.get() && session.state == 2) {
                    session.state = 3;
                    session.sendFrame(1, "", "{}");
                }
        }
    }
}
