package unnamed;

import java.util.Locale;

/** Formats one HTTP/2 frame header for the frame trace. */
public final class FrameLogger {
    // Frame type names by type code (RFC 7540, section 6).
    private static final String[] TYPES = {
        "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS", "PUSH_PROMISE", "PING", "GOAWAY",
        "WINDOW_UPDATE", "CONTINUATION"
    };

    private FrameLogger() {
    }

    /** For example "<< 0x00000003     5 CONTINUATION  0x04". */
    public static String describe(boolean inbound, int streamId, int length, int type, int flags) {
        String name = type >= 0 && type < TYPES.length ? TYPES[type] : String.format(Locale.ROOT, "0x%02x", type);
        return String.format(Locale.ROOT, "%s 0x%08x %5d %-13s 0x%02x", inbound ? "<<" : ">>", streamId, length, name, flags);
    }
}
