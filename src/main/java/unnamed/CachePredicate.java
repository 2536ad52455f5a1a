/*
 * Predicate whose test depends on kind. For kinds 0 and 1 the target is a TranslationChatClient,
 * and a string passes when that client's translation preview cache holds no entry for it. For any
 * other kind the target is a JSONObject, and a JSONObject passes when its serialized text equals
 * the target's.
 */
package unnamed;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class CachePredicate implements Predicate {
    public final int kind;
    public final Object target;

    public CachePredicate(int type, Object object) {
        this.kind = type;
        this.target = object;
    }

    @Override
    public final boolean test(Object obj) {
        final int id3 = this.kind;
        final Object thisd = this.target;
        switch (id3) {
            case 0: {
                TranslationChatClient chatClient = (TranslationChatClient) thisd;
                String str = (String) obj;
                PreviewCache cache = chatClient.translationCache;
                // The map lookup runs while holding the cache object's monitor.
                synchronized (cache) {
                    return ((CacheEntry) ((java.util.Map) cache.previews).get(str)) == null;
                }
            }
            case 1: {
                TranslationChatClient chatClient = (TranslationChatClient) thisd;
                String str = (String) obj;
                PreviewCache cache = chatClient.translationCache;
                synchronized (cache) {
                    return ((CacheEntry) ((java.util.Map) cache.previews).get(str)) == null;
                }
            }
            default: {
                JSONObject jSONObject = (JSONObject) thisd;
                return ((JSONObject) obj).toString().equals(jSONObject.toString());
            }
        }
    }
}
