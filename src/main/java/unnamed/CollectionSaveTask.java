package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one edit (upsert, approve, disable, delete, import, ...) to a stored knowledge
 * collection ("products", "terms" or "rules") of the current account and saves it; then runs
 * after. The edit fails when the collection's revision is no longer the one the page was drawn
 * with.
 */
public final class CollectionSaveTask implements JsonAction {
    public final ProductKnowledgeUi ui;
    public final String kind;
    public final long revision;
    public final String operation;
    public final JSONObject payload;
    public final Runnable after;

    public CollectionSaveTask(ProductKnowledgeUi ui, String kind, long revision, String operation, JSONObject payload,
            Runnable after) {
        this.ui = ui;
        this.kind = kind;
        this.revision = revision;
        this.operation = operation;
        this.payload = payload;
        this.after = after;
    }

    @Override
    public final void run() throws JSONException {
        ProductKnowledgeUi ui = this.ui;
        ui.checkAccount();
        SessionService session = ui.session;
        AccountClient store = session.store;
        if (store == null || session.account == null) {
            throw new IllegalStateException("请先登录");
        }
        String accountId = session.account.getString("account_id");
        JSONObject updated = ContinuationHelpers.applyKnowledgeEdit(store.loadKnowledge(accountId, kind), kind, revision,
                operation, payload);
        store.saveKnowledge(accountId, kind, updated);
        // A running session's memory follows the saved products.
        if ("products".equals(kind)) {
            session.syncProductKnowledge();
        }
        ui.showToast("已保存");
        after.run();
    }
}
