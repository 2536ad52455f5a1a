package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches one socket for SocketSource and SocketSink: when a timed call overruns, the socket is
 * closed so the blocked read or write fails.
 */
public final class SocketTimeout extends AsyncTimeout {
    public final Socket socket;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    @Override
    public IOException newTimeoutException(IOException cause) {
        SocketTimeoutException exception = new SocketTimeoutException("timeout");
        if (cause != null) {
            exception.initCause(cause);
        }
        return exception;
    }

    @Override
    public void timedOut() {
        try {
            this.socket.close();
        } catch (Exception e) {
            Logger.getLogger("unnamed.SocketTimeout").log(Level.WARNING, "Failed to close timed out socket " + this.socket, e);
        }
    }
}
