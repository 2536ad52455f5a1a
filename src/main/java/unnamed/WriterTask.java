package unnamed;

import java.io.IOException;

/**
 * Writes the queued frames of a web socket, one per run, on the socket's task queue. It runs
 * again at once while frames are left; a write failure fails the socket.
 */
public final class WriterTask extends Metric {
    public final WebSocketConnection webSocket;

    public WriterTask(WebSocketConnection webSocket) {
        super(webSocket.name + " writer", true);
        this.webSocket = webSocket;
    }

    @Override
    public long computeValue() {
        try {
            if (this.webSocket.writeOneFrame()) {
                return 0L;
            }
        } catch (IOException e) {
            this.webSocket.fail(e);
        }
        return -1L;
    }
}
