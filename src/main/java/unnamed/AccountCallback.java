package unnamed;

import org.json.JSONObject;

/**
 * Receives the result of loading the account's orders.
 */
public interface AccountCallback {
    void onResult(String message, JSONObject result, boolean success);
}
