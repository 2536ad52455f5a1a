/*
 * Callbacks for a message stream. Implementors must supply the six abstract methods. Named
 * messages default to onMessage, statuses default to onError, and the rest default to doing
 * nothing.
 */
package unnamed;

import org.json.JSONObject;

public interface StreamListener {
    default void onNamedMessage(String name, String data) { onMessage(data); }
    default void onFlaggedMessage(String name, String data, boolean flag) {}
    default void onStatus(String status, boolean val) { onError(status); }
    default void onJson(JSONObject json) {}
    default void onMessage(String msg) {}
    default void onReset() {}
    void onOpen();
    void onClose();
    void onError(String err);
    void onBinary2(String name, byte[] data);
    void onFlag(String name, boolean flag);
    void onRemove(String name);
}
