/*
 * Single-method callback that reports a message, a JSON result and a success flag.
 */
package unnamed;

import org.json.JSONObject;

public interface ServiceResultCallback {
    void onResult(String message, JSONObject result, boolean success);
}
