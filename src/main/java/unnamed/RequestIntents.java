package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored idempotency intents of orders, refunds and other paid requests: {"items":[{action,
 * fingerprint, parameters, requestId, entityId, state, terminalObserved}]}. A retried request with
 * the same action and canonical parameters reuses its request id until the server entity it made
 * is seen in a terminal state.
 */
public final class RequestIntents {
    /** Server states after which an order or refund no longer changes. */
    public static final Set<String> TERMINAL_STATES = Set.of("PAID", "CLOSED", "PAYMENT_CREATE_FAILED", "EXPIRED",
            "CANCELLED", "FAILED", "REFUNDED", "REJECTED", "WITHDRAWN", "SUCCEEDED", "SETTLED");
    public static final int MAX_DEPTH = 8;

    public static IllegalArgumentException invalid() {
        return new IllegalArgumentException("业务请求参数无效");
    }

    /** JSON text with object keys sorted, so equal parameters give equal text in any key order. */
    public static String canonicalJson(int depth, Object value) throws JSONException {
        if (depth > MAX_DEPTH) {
            throw invalid();
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(JSONObject.quote(keys.get(i))).append(':').append(canonicalJson(depth + 1, object.get(keys.get(i))));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(canonicalJson(depth + 1, array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Number) {
            if (value instanceof Double && !Double.isFinite((Double) value) || value instanceof Float && !Float.isFinite((Float) value)) {
                throw invalid();
            }
            return JSONObject.numberToString((Number) value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        throw invalid();
    }

    public static String fingerprint(String text) {
        return LanguageDetector.sha256Hex(text);
    }

    /** A checked deep copy of the stored intents; an empty record gives an empty list. */
    public static JSONObject copyStore(JSONObject saved) throws JSONException {
        JSONArray items = saved.has("items") ? saved.getJSONArray("items") : new JSONArray();
        if (items.length() > 64) {
            throw invalid();
        }
        JSONArray copy = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            copy.put(new JSONObject()
                    .put("action", item.getString("action"))
                    .put("fingerprint", item.getString("fingerprint"))
                    .put("parameters", new JSONObject(item.getJSONObject("parameters").toString()))
                    .put("requestId", item.getString("requestId"))
                    .put("entityId", item.getString("entityId"))
                    .put("state", item.getString("state"))
                    .put("terminalObserved", item.getBoolean("terminalObserved")));
        }
        return new JSONObject().put("items", copy);
    }

    /** Records the server entity made by requestId and its state; a terminal intent stays as it is. */
    public static JSONObject attachEntity(JSONObject intents, String requestId, String entityId, String state) throws JSONException {
        JSONObject updated = copyStore(intents);
        JSONArray items = updated.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (requestId.equals(item.getString("requestId"))) {
                if (!item.getBoolean("terminalObserved")) {
                    item.put("entityId", entityId).put("state", state).put("terminalObserved", TERMINAL_STATES.contains(state));
                }
                break;
            }
        }
        return updated;
    }
}
