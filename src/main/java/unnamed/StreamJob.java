package unnamed;

import org.json.JSONObject;

/** Receives the events of the Qwen stream it belongs to (StreamState.job). */
public interface StreamJob {
    void onAudio(String name, byte[] data);

    void onText(String source, String text);

    void onTranscript(String source, String text, boolean isFinal);

    void onStatus(String status, boolean active);

    void onNotice(String message);

    void deliver(JSONObject event);

    void onRemove(String name);
}
