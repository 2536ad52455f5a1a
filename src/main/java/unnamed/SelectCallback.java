package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once the user confirms approving a term. A high-risk term is sent with confirmedHighRisk,
 * which the save requires before it approves such a term.
 */
public final class SelectCallback implements Runnable {
    public final ProductKnowledgeUi screen;
    public final JSONObject snapshot;
    public final JSONObject entry;
    public final boolean highRisk;
    public final int kind;

    public SelectCallback(ProductKnowledgeUi screen, JSONObject snapshot, JSONObject entry, boolean highRisk, int kind) {
        this.screen = screen;
        this.snapshot = snapshot;
        this.entry = entry;
        this.highRisk = highRisk;
        this.kind = kind;
    }

    @Override
    public void run() {
        ProductKnowledgeUi screen = this.screen;
        screen.runGuarded(new JsonAction() {
            @Override
            public void run() throws JSONException {
                JSONObject payload = ProductKnowledgeUi.idOnly(entry);
                if (highRisk) {
                    payload.put("confirmedHighRisk", true);
                }
                screen.submitSave("terms", snapshot.optLong("revision"), "approve", payload, new EditorActionRunnable(screen, 12));
            }
        });
    }
}
