/*
 * Holds references to every input widget of the term editor, together with the term, the category
 * names and the collection. It does no work of its own. Each run wraps them in a new TermSaveTask
 * and passes that task to ui.runGuarded, so the widgets are read only when the task runs, not when
 * this runnable is built.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Save button of the term editor. Each run hands the captured widgets, the term and the
 * collection to a new TermSaveTask, which reads the inputs and saves the term for approval.
 */
public final class TermSaveRunnable implements Runnable {
    /**
     * All fields are set once in the constructor and never replaced. The same widget objects are
     * reused on every run.
     */
    public final ProductKnowledgeUi ui;
    public final JSONObject term;
    public final String[] categories;
    public final Spinner categoryPicker;
    public final EditText sourceInput;
    public final EditText targetInput;
    public final EditText languageInput;
    public final EditText priorityInput;
    public final CheckBox enabledBox;
    public final EditText shopInput;
    public final EditText productInput;
    public final EditText presenterInput;
    public final EditText activityInput;
    public final EditText validFromInput;
    public final EditText validUntilInput;
    /**
     * The collection travels alongside the term to the save task.
     */
    public final JSONObject collection;

    public TermSaveRunnable(ProductKnowledgeUi ui, JSONObject term, String[] categories, Spinner categoryPicker, EditText sourceInput, EditText targetInput, EditText languageInput, EditText priorityInput, CheckBox enabledBox, EditText shopInput, EditText productInput, EditText presenterInput, EditText activityInput, EditText validFromInput, EditText validUntilInput, JSONObject collection) {
        this.ui = ui;
        this.term = term;
        this.categories = categories;
        this.categoryPicker = categoryPicker;
        this.sourceInput = sourceInput;
        this.targetInput = targetInput;
        this.languageInput = languageInput;
        this.priorityInput = priorityInput;
        this.enabledBox = enabledBox;
        this.shopInput = shopInput;
        this.productInput = productInput;
        this.presenterInput = presenterInput;
        this.activityInput = activityInput;
        this.validFromInput = validFromInput;
        this.validUntilInput = validUntilInput;
        this.collection = collection;
    }

    @Override
    public final void run() {
        // The arguments follow the field order exactly, and the task is built fresh on each run.
        // Reordering them here would swap the inputs the task receives.
        this.ui.runGuarded(new TermSaveTask(this.ui, this.term, this.categories, this.categoryPicker, this.sourceInput, this.targetInput, this.languageInput, this.priorityInput, this.enabledBox, this.shopInput, this.productInput, this.presenterInput, this.activityInput, this.validFromInput, this.validUntilInput, this.collection));
    }
}
