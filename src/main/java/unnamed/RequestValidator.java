/*
 * Validates and canonicalizes a JSON envelope of request records. normalizeEnvelope checks the
 * envelope's shape and every item and returns a reparsed copy. applyEntityUpdate normalizes first,
 * then binds an entity id, and for non-terminal items a new state, to the item whose request id
 * matches. canonicalize turns parameters into a sorted, bounded string; sha256Hex of the action, a
 * newline and that string must equal each item's fingerprint. Most failures throw the exception
 * from invalidRequest.
 */
package unnamed;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestValidator {
    /**
     * The states an item may have when terminalObserved is true.
     */
    public static final Set<String> terminalStates;
    /**
     * Matches any key containing these words, without regard to case. The `.?` allows one
     * separator or none, so "api_key", "apiKey" and "AccessKey" all match.
     */
    public static final Pattern sensitivePattern;

    static {
        String[] states = {
                "PAID",
                "REFUNDED",
                "CLOSED",
                "EXPIRED",
                "SUCCEEDED",
                "FAILED",
                "WITHDRAWN",
                "REJECTED",
                "PAYMENT_CREATE_FAILED",
                "PARTIAL",
                "DENIED"};
        // Every state is checked for null and for repeats, and any repeat is passed to
        // failArgumentWithValue before the set is frozen.
        HashSet<String> set = new HashSet<>(11);
        for (String state : states) {
            Objects.requireNonNull(state);
            if (!set.add(state)) {
                RequestHandler2.failArgumentWithValue(state, "duplicate element: ");
            }
        }
        terminalStates = Collections.unmodifiableSet(set);
        sensitivePattern =
                Pattern.compile(".*(?:api.?key|access.?key|secret|password|authorization|bearer|token|credential|cookie).*", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns a new exception with a fixed message; callers throw it.
     */
    public static IllegalArgumentException invalidRequest() {
        return new IllegalArgumentException("\u4e1a\u52a1\u8bf7\u6c42\u8bb0\u5f55\u6216\u53c2\u6570\u65e0\u6548\uff0c\u539f\u8bb0\u5f55\u672a\u4fee\u6539");
    }

    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder(64);
            int i = 0;
            while (i < hash.length) {
                // Each byte gives two lowercase hex digits, high nibble first. The mask is needed
                // because a negative byte sign-extends: byte -1 shifted gives all ones, and `&
                // 0xF` keeps 15, which is 'f'. 32 bytes make 64 characters.
                stringBuilder.append(Character.forDigit(hash[i] >>> 4 & 0xF, 16));
                stringBuilder.append(Character.forDigit(hash[i] & 0xF, 16));
                i++;
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject normalizeEnvelope(JSONObject envelope) throws JSONException {
        // An empty envelope becomes a new default with version 1 and no items.
        if (envelope.length() == 0) {
            return new JSONObject().put("schemaVersion", 1).put("items", new JSONArray());
        }
        // The envelope must have exactly two keys: schemaVersion, numerically 1 (1 or 1.0), and
        // items, an array of at most 64 entries.
        if (envelope.length() != 2
                || !(envelope.opt("schemaVersion") instanceof Number)
                || envelope.optDouble("schemaVersion") != 1.0
                || !(envelope.opt("items") instanceof JSONArray)
                || envelope.getJSONArray("items").length() > 64) {
            throw RequestValidator.invalidRequest();
        }
        // Reparsing the text means the checks and any later edits touch only the copy, never the
        // caller's object.
        JSONObject copy = new JSONObject(envelope.toString());
        JSONArray items = copy.getJSONArray("items");
        // These sets enforce uniqueness of request ids, of action:fingerprint pairs, and of
        // non-empty entity ids.
        HashSet<String> idSet = new HashSet<>();
        HashSet<String> digest = new HashSet<>();
        HashSet<String> entityIdSet = new HashSet<>();
        int i = 0;
        while (i < items.length()) {
            JSONObject object = items.optJSONObject(i);
            // Every one of the seven keys checked below must be present, because a missing key
            // gives an empty string or a wrong type. With length 7, no extra keys are allowed.
            if (object != null
                    && object.length() == 7
                    && object.optString("action").matches("[A-Za-z0-9._:-]{1,80}")
                    && object.optString("fingerprint").matches("[a-f0-9]{64}")
                    && object.opt("parameters") instanceof JSONObject) {
                String requestId = object.optString("requestId");
                if (requestId != null
                        && requestId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                        && idSet.add(object.optString("requestId"))
                        && object.opt("entityId") instanceof String) {
                    // An empty entityId means unbound. It is not added to the set, so many items
                    // may be unbound.
                    if (!object.optString("entityId").isEmpty()) {
                        String entityId = object.optString("entityId");
                        if (entityId == null
                                || !entityId.matches("[A-Za-z0-9._:-]{1,160}")
                                || !entityIdSet.add(object.optString("entityId"))) {
                            throw RequestValidator.invalidRequest();
                        }
                    }
                    String state = object.optString("state");
                    // A terminal record must carry a terminal state and a bound entity.
                    if (state != null
                            && state.matches("[A-Z][A-Z0-9_]{0,63}")
                            && object.opt("terminalObserved") instanceof Boolean
                            && (!object.optBoolean("terminalObserved")
                            || terminalStates.contains(object.optString("state"))
                            && !object.optString("entityId").isEmpty())) {
                        // The canonical parameters must fit in 8192 UTF-8 bytes. Example: action
                        // "pay" with parameters {"b":1,"a":"x"} hashes the text "pay" + newline +
                        // {"a":"x","b":1}.
                        String canonical = RequestValidator.canonicalize(0, object.getJSONObject("parameters"));
                        if (canonical.getBytes(StandardCharsets.UTF_8).length > 8192
                                || !RequestValidator.sha256Hex(object.getString("action") + "\n" + canonical).equals(object.getString("fingerprint"))
                                || !digest.add(object.getString("action") + ":" + object.getString("fingerprint"))) {
                            throw RequestValidator.invalidRequest();
                        }
                        ++i;
                        continue;
                    }
                }
            }
            // Any item that fails a check along the way ends up here.
            throw RequestValidator.invalidRequest();
        }
        return copy;
    }

    public static JSONObject applyEntityUpdate(JSONObject envelope, String requestId, String entityId, String state) throws JSONException {
        // The arguments must match the same patterns that normalizeEnvelope enforces on items.
        if (requestId == null
                || !requestId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || entityId == null
                || !entityId.matches("[A-Za-z0-9._:-]{1,160}")
                || state == null
                || !state.matches("[A-Z][A-Z0-9_]{0,63}")) {
            throw RequestValidator.invalidRequest();
        }
        envelope = RequestValidator.normalizeEnvelope(envelope);
        JSONArray items = envelope.getJSONArray("items");
        JSONObject match = null;
        int i = 0;
        while (i < items.length()) {
            JSONObject item = items.getJSONObject(i);
            // Any other item already bound to this entity id under a different request id rejects
            // the whole update. Request ids are unique, so at most one item matches.
            if (!entityId.equals(item.getString("entityId"))
                    || requestId.equals(item.getString("requestId"))) {
                String itemRequestId = item.getString("requestId");
                JSONObject object = match;
                if (requestId.equals(itemRequestId)) {
                    object = item;
                }
                ++i;
                match = object;
                continue;
            }
            throw RequestValidator.invalidRequest();
        }
        // The matched item must be unbound or already bound to the same entity. A terminal item
        // keeps its state.
        if (match != null && (match.getString("entityId").isEmpty() || entityId.equals(match.getString("entityId")))) {
            match.put("entityId", entityId);
            if (!match.getBoolean("terminalObserved")) {
                match.put("state", state);
            }
            // Returns the normalized copy; the caller's envelope is left as it was.
            return envelope;
        }
        throw RequestValidator.invalidRequest();
    }

    public static String canonicalize(int depth, Object object) throws JSONException {
        // Top-level parameters start at depth 0, so a value nested at depth 9 is rejected.
        if (depth > 8) {
            throw RequestValidator.invalidRequest();
        }
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.length() > 64) {
                throw RequestValidator.invalidRequest();
            }
            ArrayList<String> keys = new ArrayList<>();
            jsonObject.keys().forEachRemaining(new CollectingConsumer(1, keys));
            // Sorting the keys makes the output independent of key order, so the fingerprint stays
            // stable.
            Collections.sort(keys);
            ArrayList<String> entries = new ArrayList<>();
            for (String key : keys) {
                // A rejected key goes to failIllegalArgument. The null return is reached only if
                // that call returns.
                if (!key.matches("[A-Za-z0-9_.-]{1,80}") || sensitivePattern.matcher(key).matches()) {
                    RequestHandler2.failIllegalArgument("\u4e1a\u52a1\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u5305\u542b\u51ed\u636e\u6216\u65e0\u6548\u5b57\u6bb5");
                    return null;
                }
                entries.add(JSONObject.quote(key) + ":" + RequestValidator.canonicalize(depth + 1, jsonObject.get(key)));
            }
            return "{" + String.join(",", entries) + "}";
        }
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            if (array.length() > 64) {
                throw RequestValidator.invalidRequest();
            }
            ArrayList<String> elements = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                elements.add(RequestValidator.canonicalize(depth + 1, array.get(n)));
            }
            return "[" + String.join(",", elements) + "]";
        }
        if (object instanceof String) {
            String text = (String) object;
            // The length limit applies before trimming. Any ASCII control character, including
            // newline and tab, is rejected.
            if (text.length() > 2048 || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                throw RequestValidator.invalidRequest();
            }
            // Fails on text that cannot be encoded as UTF-8, such as an unpaired surrogate.
            if (!StandardCharsets.UTF_8.newEncoder().canEncode(text)) {
                throw RequestValidator.invalidRequest();
            }
            // Trimming and NFC make equal-looking text canonicalize the same. For example, "e"
            // followed by a combining acute accent becomes one precomposed character.
            return JSONObject.quote(Normalizer.normalize(text.trim(), Normalizer.Form.NFC));
        }
        // Java null and JSONObject.NULL both become the literal null.
        if (object == null) return "null";
        if (object == JSONObject.NULL) return "null";
        if (object instanceof Boolean) {
            return object.toString();
        }
        if (!(object instanceof Number)) throw RequestValidator.invalidRequest();
        try {
            // Numbers are parsed from their text and have trailing zeros stripped. So 2.0 becomes
            // "2", 1.50 becomes 1.5, which has scale 1 and is rejected, and 100 becomes 1E+2,
            // which has precision 1 and scale -2.
            BigDecimal decimal = new BigDecimal(object.toString()).stripTrailingZeros();
            // Only integers with at most 78 digits are accepted.
            if (decimal.scale() > 0 || decimal.precision() > 78 || (long) decimal.precision() - decimal.scale() > 78L) {
                throw RequestValidator.invalidRequest();
            }
            return decimal.toPlainString();
        } catch (NumberFormatException numberFormatException) {
            throw RequestValidator.invalidRequest();
        }
    }
}
