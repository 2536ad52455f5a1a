package unnamed;

import java.util.UUID;

/**
 * Main-thread work of a BytedanceTtsSocket. Kind 0 starts the sentence in value, opening the
 * socket on first use and arming the wait timeout; kind 1 ends the session with the message in
 * value.
 */
public final class TtsNotification implements Runnable {
    public final BytedanceTtsSocket owner;
    public final String value;
    public final int kind;

    public TtsNotification(BytedanceTtsSocket owner, String value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        BytedanceTtsSocket owner = this.owner;
        if (this.kind != 0) {
            owner.session.fail(this.value);
            return;
        }
        if (owner.closed.get()) {
            return;
        }
        // start answers true while the connection is not yet confirmed; the socket then opens
        // once, and onOpen carries the sentence on.
        if (owner.session.start(this.value, UUID.randomUUID().toString()) && owner.socket == null) {
            owner.socket = owner.httpClient.newWebSocket(owner.connection, owner);
        }
        owner.mainHandler.removeCallbacks(owner.timeoutTask);
        owner.mainHandler.postDelayed(owner.timeoutTask, owner.timeoutMillis);
    }
}
