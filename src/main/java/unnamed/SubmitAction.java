/*
 * Collects the rule editor's inputs into a copy of the base rule JSON and submits it to submitSave
 * as an upsert under "rules", with the revision number taken from revision. Text fields are added
 * through putTrimmedText and the terms through splitLines. Match mode and risk level are looked up
 * by the spinners' selected positions, and both dates go through parseDate before the save.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubmitAction implements JsonAction {
    public final ProductKnowledgeUi owner;
    public final JSONObject base;
    public final EditText market, language, terms;
    public final String[] matchModes;
    public final Spinner matchSpinner;
    public final String[] riskLevels;
    public final Spinner riskSpinner;
    public final EditText reason, suggestedAction;
    public final EditText validFrom;
    public final EditText validUntil;
    public final JSONObject revision;

    public SubmitAction(ProductKnowledgeUi owner, JSONObject base, EditText market, EditText language, EditText terms, String[] matchModes, Spinner matchSpinner, String[] riskLevels, Spinner riskSpinner, EditText reason, EditText suggestedAction, EditText validFrom, EditText validUntil, JSONObject revision) {
        this.owner = owner;
        this.base = base;
        this.market = market;
        this.language = language;
        this.terms = terms;
        this.matchModes = matchModes;
        this.matchSpinner = matchSpinner;
        this.riskLevels = riskLevels;
        this.riskSpinner = riskSpinner;
        this.reason = reason;
        this.suggestedAction = suggestedAction;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.revision = revision;
    }

    @Override
    public final void run() throws JSONException {
        // Copying through the JSON text gives a separate object, so the edits below never change
        // base.
        JSONObject draft = new JSONObject(base.toString());
        JSONObject withMarket = AppUtil.putTrimmedText(market, draft, "market");
        JSONObject withTerms = AppUtil.putTrimmedText(language, withMarket, "language")
            .put("terms", ProductKnowledgeUi.splitLines(12, terms.getText().toString().trim()));
        // Spinner positions index the arrays directly, so each array must line up with its
        // spinner's items; a spinner with no selection gives -1, which is out of range.
        JSONObject withLevels = withTerms
            .put("matchMode", matchModes[matchSpinner.getSelectedItemPosition()])
            .put("riskLevel", riskLevels[riskSpinner.getSelectedItemPosition()]);
        JSONObject withReason = AppUtil.putTrimmedText(reason, withLevels, "reason");
        JSONObject payload = AppUtil.putTrimmedText(suggestedAction, withReason, "suggestedAction")
            .put("validFrom", ProductKnowledgeUi.parseDate(validFrom))
            .put("validUntil", ProductKnowledgeUi.parseDate(validUntil));
        // A missing or non-numeric revision reads as 0 through optLong.
        final long revisionId = revision.optLong("revision");
        owner.submitSave("rules", revisionId, "upsert", payload, new EditorActionRunnable(owner, 1));
    }
}
