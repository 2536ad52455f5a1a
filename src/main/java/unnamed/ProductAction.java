package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Approves a term once the user confirmed it. A high-risk term is sent with confirmedHighRisk,
 * which the save requires before it approves such a term.
 */
public final class ProductAction implements JsonAction {
    public final ProductKnowledgeUi screen;
    public final JSONObject snapshot;
    public final JSONObject entry;
    public final boolean highRisk;

    public ProductAction(ProductKnowledgeUi screen, JSONObject snapshot, JSONObject entry, boolean highRisk) {
        this.screen = screen;
        this.snapshot = snapshot;
        this.entry = entry;
        this.highRisk = highRisk;
    }

    @Override
    public final void run() throws JSONException {
        JSONObject payload = ProductKnowledgeUi.idReference(entry);
        if (highRisk) {
            payload.put("confirmedHighRisk", true);
        }
        screen.submitSave("terms", snapshot.optLong("revision"), "approve", payload, new EditorActionRunnable(screen, 12));
    }
}
