package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the hotword table (source, target pairs) handed to the translation session: the session's
 * corrections, the approved terms active now whose scene fits the session context, and the current
 * product's own terms, all for the target language. Higher priority wins on the same source text;
 * rows come out highest priority first.
 */
public final class HotwordBuilder {
    private static final String[] SCENE_KEYS = {"shop", "product", "presenter", "activity"};

    private HotwordBuilder() {
    }

    public static String[][] build(JSONObject product, JSONObject terms, JSONArray corrections, String language,
                                   JSONObject context, long now) {
        Map<String, Object[]> rows = new LinkedHashMap<>();
        if (corrections != null) {
            for (int i = 0; i < corrections.length(); i++) {
                JSONObject entry = corrections.optJSONObject(i);
                if (entry != null && sameLanguage(entry, language)) {
                    add(rows, entry, entry.optInt("priority", 90));
                }
            }
        }
        JSONArray entries = terms == null ? null : terms.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && sameLanguage(entry, language) && TranslationRouteUtils.isActiveEntry(entry, now)
                        && fitsScene(entry, context)) {
                    add(rows, entry, entry.optInt("priority", "correction".equals(entry.optString("category")) ? 90 : 70));
                }
            }
        }
        JSONArray productTerms = product == null ? null : product.optJSONArray("terms");
        if (productTerms != null) {
            for (int i = 0; i < productTerms.length(); i++) {
                JSONObject entry = productTerms.optJSONObject(i);
                if (entry != null && sameLanguage(entry, language)) {
                    add(rows, entry, entry.optInt("priority", 70));
                }
            }
        }
        ArrayList<Object[]> sorted = new ArrayList<>(rows.values());
        // Stable sort: equal priorities keep the order above (corrections, terms, product terms).
        sorted.sort((a, b) -> Integer.compare((Integer) b[2], (Integer) a[2]));
        String[][] result = new String[sorted.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new String[]{(String) sorted.get(i)[0], (String) sorted.get(i)[1]};
        }
        return result;
    }

    private static boolean sameLanguage(JSONObject entry, String language) {
        return entry.optString("targetLanguage").trim().equalsIgnoreCase(language);
    }

    /** A scene field left empty applies everywhere; a filled one must equal the context's. */
    private static boolean fitsScene(JSONObject entry, JSONObject context) {
        for (String key : SCENE_KEYS) {
            String scene = entry.optString(key).trim();
            if (!scene.isEmpty() && (context == null || !scene.equals(context.optString(key).trim()))) {
                return false;
            }
        }
        return true;
    }

    private static void add(Map<String, Object[]> rows, JSONObject entry, int priority) {
        String source = entry.optString("sourceText").trim();
        String target = entry.optString("targetText").trim();
        if (source.isEmpty() || target.isEmpty()) {
            return;
        }
        String key = source.toLowerCase(Locale.ROOT);
        Object[] existing = rows.get(key);
        if (existing == null || (Integer) existing[2] < priority) {
            rows.put(key, new Object[]{source, target, priority});
        }
    }
}
