package unnamed;

/**
 * One decoded frame of the speech translation service: its event code, status code and message,
 * the recognised or translated text with its start and end time in milliseconds (-1 when
 * absent), and any audio payload.
 */
public final class ServerEvent {
    public final int event;
    public final int statusCode;
    public final String message;
    public final String text;
    public final long startMillis;
    public final long endMillis;
    public final byte[] payload;

    public ServerEvent(int event, int statusCode, String message, String text, long startMillis, long endMillis, byte[] payload) {
        this.event = event;
        this.statusCode = statusCode;
        this.message = message;
        this.text = text;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.payload = payload;
    }
}
