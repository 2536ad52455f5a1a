package unnamed;

import org.json.JSONObject;

/**
 * The request id chosen for one business intent and the intent store that records it.
 */
public final class IntentRecord {
    public final String id;
    public final JSONObject data;

    public IntentRecord(String id, JSONObject data) {
        this.id = id;
        this.data = data;
    }
}
