package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result step in front of a caller's callback. For a wallet request that carries a request id,
 * a successful answer records the server entity it created against the stored intent, so a retry
 * reuses or retires that id; a refresh or list answer records the states it shows. For a comment
 * translation, a successful answer that is still current is stored on the comment as its Chinese
 * translation, a failed one's message as its translation state. Either way the caller, if any,
 * gets the answer unchanged.
 */
public final class RequestResultHandler implements ServiceResultCallback {
    public final SessionService service;
    public final String requestId;
    public final String action;
    public final SessionStillValid stillValid;
    public final String commentId;
    public final ServiceResultCallback callback;

    public RequestResultHandler(SessionService service, String requestId, String action, ServiceResultCallback callback) {
        this.service = service;
        this.requestId = requestId;
        this.action = action;
        this.stillValid = null;
        this.commentId = null;
        this.callback = callback;
    }

    public RequestResultHandler(SessionService service, SessionStillValid stillValid, ServiceResultCallback callback, String commentId) {
        this.service = service;
        this.requestId = "";
        this.action = "";
        this.stillValid = stillValid;
        this.commentId = commentId;
        this.callback = callback;
    }

    @Override
    public final void onResult(String message, JSONObject result, boolean success) {
        if (!success && stillValid != null) {
            // A failed translation shows its reason in place of the comment's 正在翻译….
            JSONObject comment = (JSONObject) service.comments.get(commentId);
            if (comment != null && message != null && stillValid.getAsBoolean()) {
                try {
                    comment.put("translationState", message);
                } catch (JSONException ignored) {
                    // The comment keeps its state.
                }
                service.publishStatus();
            }
        }
        if (success && result != null) {
            if (stillValid != null) {
                JSONObject comment = (JSONObject) service.comments.get(commentId);
                if (comment != null && stillValid.getAsBoolean()) {
                    try {
                        comment.put("translation", result.optString("text"));
                    } catch (JSONException ignored) {
                        // A translation that cannot be stored leaves the comment untranslated.
                    }
                    service.publishStatus();
                }
            } else if (!requestId.isEmpty()) {
                JSONObject entity = result.optJSONObject("order") != null ? result.optJSONObject("order") : result;
                if (entity.has("id") && entity.has("status")) {
                    try {
                        service.recordIntentState(requestId, entity, false);
                    } catch (Exception ignored) {
                        // The intent keeps its id; the next refresh records the state instead.
                    }
                }
            } else {
                // A refresh or list answer records each entity's state against the intent that
                // made it (by client_request_id), as the plan orders do (ReconcilingResultCallback): a paid,
                // closed or withdrawn entity retires its id, so the next purchase gets a new one.
                JSONArray entities = result.optJSONArray("orders") != null ? result.optJSONArray("orders")
                        : result.optJSONArray("refunds") != null ? result.optJSONArray("refunds") : new JSONArray().put(result);
                for (int i = 0; i < entities.length(); i++) {
                    JSONObject entity = entities.optJSONObject(i);
                    if (entity != null && entity.has("id") && entity.has("status") && entity.has("client_request_id")) {
                        try {
                            service.recordIntentState("", entity, true);
                        } catch (Exception ignored) {
                            // An entity that cannot be recorded leaves its intent as it was.
                        }
                    }
                }
            }
        }
        if (callback != null) {
            callback.onResult(message, result, success);
        }
    }
}
