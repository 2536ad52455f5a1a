/*
 * Predicate whose result depends on kind. Kinds 0 and 1 reject a JSONObject that
 * owner.isCurrentVersion accepts. Any other kind rejects a map entry whose productId matches
 * owner.selectedProduct.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class ProductFilter implements Predicate {
    public final int kind;
    public final MemoryOrganizer owner;

    public ProductFilter(MemoryOrganizer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean test(Object arg) {
        return !switch (kind) {
        case 0 -> owner.isCurrentVersion(((JSONObject) arg));
        case 1 -> owner.isCurrentVersion(((JSONObject) arg));
        // A missing productId gives optString's empty string, so it matches only an empty
        // selection.
        default -> { Map.Entry<String, JSONObject> entry = (Map.Entry<String, JSONObject>) arg; yield owner.selectedProduct.equals(entry.getValue().optString("productId")); }
    };}
}
