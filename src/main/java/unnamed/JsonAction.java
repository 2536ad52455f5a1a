package unnamed;

import org.json.JSONException;

/**
 * This is a callback whose body may throw JSONException to its caller.
 */
public interface JsonAction {

    /**
     * @throws JSONException for bad data
     */
    void run() throws JSONException;
}
