package unnamed;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A pooled connection: its socket, the calls using it, and whether it is retired, i.e. takes no
 * new exchanges.
 */
public final class Response implements Trailers {
    public final Socket socket;
    public final List<Reference<ActiveCall>> calls = new ArrayList<>();
    public boolean retired;

    public Response(Socket socket) {
        this.socket = socket;
    }

    /** A stream has taken the connection over, so it carries no further exchanges. */
    public synchronized void markInUse() {
        this.retired = true;
    }

    /** A failed exchange leaves the connection in an unknown state: it is not reused. */
    @Override
    public synchronized void onFailure(ActiveCall call, IOException e) {
        this.retired = true;
    }
}
