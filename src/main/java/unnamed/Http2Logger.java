package unnamed;

import java.util.logging.Logger;

/** The logger that HTTP/2 frames are traced to at level FINE. */
public final class Http2Logger {
    public static final Logger logger = Logger.getLogger(Http2Logger.class.getName());

    private Http2Logger() {
    }
}
