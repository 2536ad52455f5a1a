package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Product page action 8: makes the approved product the current one (it drives the hotwords of
 * the next or running session), reports the outcome and shows the product list again.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final ProductKnowledgeUi ui;
    public final JSONObject product;

    public IndexedRunnable(int kind, ProductKnowledgeUi ui, JSONObject product) {
        this.kind = kind;
        this.ui = ui;
        this.product = product;
    }

    @Override
    public final void run() {
        ProductKnowledgeUi ui = this.ui;
        SessionService session = ui.session;
        session.selectProduct(product.optString("id"));
        ui.showToast(session.status.accountMessage);
        ui.showProducts();
    }
}
