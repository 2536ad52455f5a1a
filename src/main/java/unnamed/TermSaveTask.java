/*
 * Gathers the values of a term editor form into a JSON term and submits it as an upsert to
 * "terms". The stored json is copied first, so keys the form does not edit are kept and the
 * original object is left unchanged. Form values then overwrite their keys, and the revision from
 * revisionJson is sent with the save.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public final class TermSaveTask implements JsonAction {
    public final ProductKnowledgeUi host;
    public final JSONObject json;
    public final String[] categories;
    public final Spinner categorySpinner;
    public final EditText sourceText;
    public final EditText targetText;
    public final EditText targetLanguage;
    public final EditText priority;
    public final CheckBox enabled;
    public final EditText shop;
    public final EditText product;
    public final EditText presenter;
    public final EditText activity;
    public final EditText validFrom;
    public final EditText validUntil;
    public final JSONObject revisionJson;

    public TermSaveTask(
            ProductKnowledgeUi host,
            JSONObject json,
            String[] categories,
            Spinner categorySpinner,
            EditText sourceText,
            EditText targetText,
            EditText targetLanguage,
            EditText priority,
            CheckBox enabled,
            EditText shop,
            EditText product,
            EditText presenter,
            EditText activity,
            EditText validFrom,
            EditText validUntil,
            JSONObject revisionJson
    ) {
        this.host = host;
        this.json = json;
        this.categories = categories;
        this.categorySpinner = categorySpinner;
        this.sourceText = sourceText;
        this.targetText = targetText;
        this.targetLanguage = targetLanguage;
        this.priority = priority;
        this.enabled = enabled;
        this.shop = shop;
        this.product = product;
        this.presenter = presenter;
        this.activity = activity;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.revisionJson = revisionJson;
    }

    @Override
    public final void run() throws JSONException {
        // The spinner position indexes categories directly, so the array must be in the same order
        // as the spinner's items.
        JSONObject term = new JSONObject(json.toString())
                .put("category", categories[categorySpinner.getSelectedItemPosition()]);
        // Each putTrimmedText result is reassigned to term, so the chain continues with whatever
        // object the helper returns.
        term = AppUtil.putTrimmedText(sourceText, term, "sourceText");
        term = AppUtil.putTrimmedText(targetText, term, "targetText");
        term = AppUtil.putTrimmedText(targetLanguage, term, "targetLanguage")
                .put("priority", Integer.parseInt(priority.getText().toString().trim()))
                .put("enabled", enabled.isChecked());
        term = AppUtil.putTrimmedText(shop, term, "shop");
        term = AppUtil.putTrimmedText(product, term, "product");
        term = AppUtil.putTrimmedText(presenter, term, "presenter");
        term = AppUtil.putTrimmedText(activity, term, "activity");
        // Dates go through parseDate instead of being stored as trimmed text like the other
        // fields.
        term = term.put("validFrom", ProductKnowledgeUi.parseDate(validFrom))
                .put("validUntil", ProductKnowledgeUi.parseDate(validUntil));
        // optLong yields 0 when revisionJson has no revision key.
        host.submitSave("terms", revisionJson.optLong("revision"),
                "upsert", term, new EditorActionRunnable(host, 18));
    }
}
