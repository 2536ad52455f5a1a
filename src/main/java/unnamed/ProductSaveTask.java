/*
 * Copies the product editor's fields into the product JSON, checks a copy, then either hands the
 * product to a callback or submits an upsert to "products". The callback path runs onDone and
 * saves nothing; the other path uses the snapshot's revision.
 */
package unnamed;

import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductSaveTask implements JsonAction {
    public final ProductKnowledgeUi ui;
    public final EditText skuField;
    public final EditText nameField;
    public final EditText categoryField;
    public final EditText summaryField;
    public final EditText aliasesField;
    public final JsonCallback callback;
    public final Runnable onDone;
    public final JSONObject product;
    public final JSONObject snapshot;

    public ProductSaveTask(ProductKnowledgeUi ui, JSONObject product, EditText skuField, EditText nameField, EditText categoryField, EditText summaryField, EditText aliasesField, JsonCallback callback, Runnable onDone, JSONObject snapshot) {
        this.ui = ui;
        this.product = product;
        this.skuField = skuField;
        this.nameField = nameField;
        this.categoryField = categoryField;
        this.summaryField = summaryField;
        this.aliasesField = aliasesField;
        this.callback = callback;
        this.onDone = onDone;
        this.snapshot = snapshot;

    }

    @Override
    public final void run() throws JSONException {
        // Fields are written in order. Aliases are trimmed and limited to 30 lines by
        // splitLines.
        JSONObject value = AppUtil.putTrimmedText(skuField, product, "sku");
        JSONObject value2 = AppUtil.putTrimmedText(nameField, value, "name");
        JSONObject value3 = AppUtil.putTrimmedText(categoryField, value2, "category");
        JSONObject value4 = AppUtil.putTrimmedText(summaryField, value3, "summary");
        value4.put("aliases", ProductKnowledgeUi.splitLines(30, aliasesField.getText().toString().trim()));
        // The check runs on a separate copy parsed from the product's text; a missing id is added
        // only to that copy, not to product.
        JSONObject value5 = new JSONObject(product.toString());
        if (value5.optString("id").isEmpty()) {
            value5.put("id", ContinuationHelpers.newProductId());
        }
        // If validation throws, neither the callback nor the save runs.
        ContinuationHelpers.validateProduct(value5);
        JsonCallback callback = this.callback;
        if (callback != null) {
            callback.onResult(product);
            onDone.run();
            return;
        }
        ProductKnowledgeUi ui = this.ui;
        // optLong gives 0 when the snapshot has no revision.
        ui.submitSave("products", snapshot.optLong("revision"), "upsert", product, new EditorActionRunnable(ui, 15));
    }

}
