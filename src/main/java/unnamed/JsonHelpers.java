package unnamed;

import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the service's reports.
 */
public final class JsonHelpers {
    private JsonHelpers() {
    }

    /** One object with every key of the parts; a later part wins on the same key. */
    public static JSONObject merge(JSONObject... parts) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject part : parts) {
            Iterator<String> keys = part.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, part.get(key));
            }
        }
        return result;
    }
}
