/*
 * Reads one JSONObject through a TranslationChatClient, failing with I/O or JSON errors.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSource {
    JSONObject readJson(TranslationChatClient translationChatClient) throws IOException, JSONException;
}
