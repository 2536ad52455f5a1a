package unnamed;

import java.io.Closeable;
import java.net.SocketException;

/**
 * The two directions of an upgraded connection that carry WebSocket frames. Closing them closes
 * the exchange's socket.
 */
public final class WebSocketStreams implements Closeable {
    public final Exchange exchange;
    public final BufferedSource2 source;
    public final BufferedSink sink;

    public WebSocketStreams(Exchange exchange) throws SocketException {
        this.exchange = exchange;
        // Reads wait for frames without limit; the pings tell a dead peer.
        exchange.socket.setSoTimeout(0);
        this.source = exchange.source;
        this.sink = exchange.sink();
    }

    @Override
    public void close() {
        this.exchange.cancel();
    }
}
