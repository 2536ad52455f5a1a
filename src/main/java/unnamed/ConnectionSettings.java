package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection config (schemaVersion 3: connections, selectedConnectionId, streamUrl) as the
 * service reads it. The config rules themselves live in ResultHelper.
 */
public final class ConnectionSettings {
    private static final String[] SECRETS = {"apiKey", "appId", "appKey", "accessKey"};

    private ConnectionSettings() {
    }

    /** The connections with their saved secrets masked, for the connection list. */
    public static JSONArray connections(JSONObject config) throws JSONException {
        return ResultHelper.maskSecrets(config);
    }

    /**
     * The selected connection's settings in runtime form, with every saved secret masked as it is
     * in the connection list: what leaves the service for the page and the problem report.
     */
    public static JSONObject publicSettings(JSONObject config) throws JSONException {
        JSONObject settings = ResultHelper.toRuntimeConfig(config);
        for (String key : SECRETS) {
            // An empty secret stays empty, so the page still sees that none was saved.
            if (!settings.optString(key, "").isEmpty()) {
                settings.put(key, "已保存");
            }
        }
        return settings;
    }

    public static JSONObject legacyConnection(String name, String region, String workspaceId, String apiKey,
                                              String targetLanguage, String outputMode) throws JSONException {
        return ResultHelper.buildQwenConnection(name, region, workspaceId, apiKey, targetLanguage, outputMode);
    }

    public static void validate(JSONObject config) {
        ResultHelper.validateConfig(config);
    }

    public static String selectedId(JSONObject config) {
        return ResultHelper.getSelectedConnectionId(config);
    }

    public static JSONObject findConnection(String connectionId, JSONObject config) {
        return ResultHelper.findConnection(connectionId, config);
    }

    public static JSONArray mergeCandidates(JSONArray corrections, JSONObject terms, JSONArray candidates, long now)
            throws JSONException {
        return ResultHelper.mergeCandidates(corrections, terms, candidates, now);
    }
}
