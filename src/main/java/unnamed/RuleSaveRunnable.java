package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Save button of the market-rule editor. Each run hands the captured widgets, the rule and the
 * collection to a new SubmitAction, which reads the inputs and saves the rule as a draft.
 */
public final class RuleSaveRunnable implements Runnable {
    public final ProductKnowledgeUi ui;
    public final JSONObject rule;
    public final EditText marketInput;
    public final EditText languageInput;
    public final EditText termsInput;
    public final String[] matchModes;
    public final Spinner matchPicker;
    public final String[] riskLevels;
    public final Spinner riskPicker;
    public final EditText reasonInput;
    public final EditText actionInput;
    public final EditText validFromInput;
    public final EditText validUntilInput;
    public final JSONObject collection;

    public RuleSaveRunnable(ProductKnowledgeUi ui, JSONObject rule, EditText marketInput, EditText languageInput, EditText termsInput, String[] matchModes, Spinner matchPicker, String[] riskLevels, Spinner riskPicker, EditText reasonInput, EditText actionInput, EditText validFromInput, EditText validUntilInput, JSONObject collection) {
        this.ui = ui;
        this.rule = rule;
        this.marketInput = marketInput;
        this.languageInput = languageInput;
        this.termsInput = termsInput;
        this.matchModes = matchModes;
        this.matchPicker = matchPicker;
        this.riskLevels = riskLevels;
        this.riskPicker = riskPicker;
        this.reasonInput = reasonInput;
        this.actionInput = actionInput;
        this.validFromInput = validFromInput;
        this.validUntilInput = validUntilInput;
        this.collection = collection;
    }

    @Override
    public final void run() {
        this.ui.runGuarded(new SubmitAction(this.ui, this.rule, this.marketInput, this.languageInput, this.termsInput, this.matchModes, this.matchPicker, this.riskLevels, this.riskPicker, this.reasonInput, this.actionInput, this.validFromInput, this.validUntilInput, this.collection));
    }
}
