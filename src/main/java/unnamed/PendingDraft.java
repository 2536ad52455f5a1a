package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one product import awaiting review: its id, the operator and store version it was made
 * for, the recognised products, the source description and labels, and the notices shown with it.
 */
public final class PendingDraft {
    public final String draftId;
    public final String operatorId;
    public final int version;
    public final ArrayList products;
    public final JSONObject sourceMeta;
    public final JSONArray sourceLabels;
    public final ArrayList notices;

    public PendingDraft(String draftId, String operatorId, int version, ArrayList products, JSONObject sourceMeta,
                        JSONArray sourceLabels, ArrayList notices) {
        this.draftId = draftId;
        this.operatorId = operatorId;
        this.version = version;
        this.products = products;
        this.sourceMeta = sourceMeta;
        this.sourceLabels = sourceLabels;
        this.notices = notices;
    }
}
