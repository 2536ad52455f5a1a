package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 1 imports a parsed glossary document as the new term list at the given revision, then
 * reloads the list.
 */
public final class ProductStateTask implements JsonAction {
    public final ProductKnowledgeUi panel;
    public final long revision;
    public final JSONObject document;
    public final int kind;

    public ProductStateTask(ProductKnowledgeUi panel, long revision, JSONObject document, int kind) {
        this.panel = panel;
        this.revision = revision;
        this.document = document;
        this.kind = kind;
    }

    @Override
    public void run() throws JSONException {
        ProductKnowledgeUi panel = this.panel;
        panel.submitSave("terms", this.revision, "import", new JSONObject().put("document", this.document), new EditorActionRunnable(panel, 12));
    }
}
