/*
 * Receives one JSONObject result and may throw JSONException to its caller.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback { void onResult(JSONObject ticket) throws JSONException; }
