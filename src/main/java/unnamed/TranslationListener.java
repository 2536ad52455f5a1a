package unnamed;

/**
 * A callback interface for translation connection events: open, close, errors, binary audio by
 * request id, named and flagged messages, removals, status, retries and reports.
 */
public interface TranslationListener {
    void onOpen();
    void onClose();
    void onError(String message);
    void onBinary2(String requestId, byte[] audio);
    void onNamedMessage(String eventName, String raw);
    void onFlaggedMessage(String eventName, String raw, boolean flag);
    void onFlag(String eventName, boolean flag);
    void onRemove(String eventName);
    void onStatus(String eventName, boolean flag);
    void retry(String parameter);
    void report(boolean success, boolean clear, String parameter, String event);
}
