package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0: turns a product document read on this device (its source, rows and settings) into an
 * import draft against the products revision read when the file was picked, and opens the review
 * page. A refused draft leaves nothing pending and fails with a message.
 */
public final class CandidateTask implements JsonAction {
    public final ProductKnowledgeUi ui;
    public final long revision;
    public final Recommendation document;
    public final int kind;

    public CandidateTask(ProductKnowledgeUi ui, long revision, Recommendation document, int kind) {
        this.ui = ui;
        this.revision = revision;
        this.document = document;
        this.kind = kind;
    }

    @Override
    public final void run() throws JSONException {
        ProductKnowledgeUi ui = this.ui;
        // The confirm step checks the products revision against this one.
        ui.lastTimestamp = revision;
        JSONObject draft = ui.session.previewProductImport((JSONObject) document.source, (JSONArray) document.rows,
                (JSONObject) document.settings, Math.toIntExact(revision));
        if (!draft.optString("draftToken").isEmpty()) {
            ui.pendingMaterial = draft;
            ui.lastError = "已在本机读取资料文字，未使用图片识别。请逐项对照原文核对商品、规格、价格与库存。确认后仅保存为草稿。";
            ui.reloadTerms();
            return;
        }
        RequestHandler2.failIllegalArgument("未能创建导入草稿，请返回后重试");
    }
}
