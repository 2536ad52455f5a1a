package unnamed;

import java.util.function.Predicate;
import org.json.JSONObject;

/**
 * On a pass-through audio route, drops every language the catalog cannot voice upstream; other
 * routes keep their list.
 */
public final class LanguageFilter implements Predicate {
    public final JSONObject route;
    public final JSONObject catalog;

    public LanguageFilter(JSONObject route, JSONObject catalog) {
        this.route = route;
        this.catalog = catalog;
    }

    @Override
    public boolean test(Object language) {
        return TranslationRouteUtils.isPassThroughAudio(route)
                && !TranslationRouteUtils.supportsPassThroughAudio(route, catalog, (String) language);
    }
}
