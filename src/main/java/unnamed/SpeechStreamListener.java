package unnamed;

import org.json.JSONObject;

/**
 * Events of a streaming speech connection: close, received audio and text, transcripts, notices,
 * errors, raw events, warnings, state changes and activity.
 */
public interface SpeechStreamListener {
    void onClosed();

    void onAudio(String name, byte[] data);

    void onText(String source, String text);

    void onTranscript(String source, String text, boolean isFinal);

    void onNotice(String message);

    void onError(String message, boolean fatal);

    void onEvent(JSONObject event);

    void onWarning(String message);

    void onState(boolean primary, boolean secondary, String label, String value);

    void onActivity(String message);

    boolean isTerminal();
}
