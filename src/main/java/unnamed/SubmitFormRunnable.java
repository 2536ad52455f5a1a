/*
 * Captures the screen, the spec and product JSON, nine input widgets and two option arrays when
 * built, and defers all use of them to run. Since only widget references are stored, nothing is
 * read from the inputs at construction; what gets saved depends on the widget contents once the
 * action runs. run just copies the fields to locals and forwards them, in the same order, to
 * SubmitAction through runGuarded.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Save button of the market-rule editor. Each run hands the captured widgets, the rule and the
 * collection to a new SubmitAction, which reads the inputs and saves the rule as a draft.
 */
public final class SubmitFormRunnable implements Runnable {
    public final ProductKnowledgeUi ui;
    /**
     * specs and product are kept by reference, so a later change to either object is seen by every
     * holder, including the SubmitAction built from them.
     */
    public final JSONObject specs;
    public final EditText materialInput;
    public final EditText solventRatioInput;
    public final EditText drawMultipleInput;
    public final String[] colorValues;
    public final Spinner colorSpinner;
    public final String[] lineValues;
    public final Spinner lineSpinner;
    public final EditText priceInput;
    public final EditText stockInput;
    public final EditText weightInput;
    public final EditText noteInput;
    public final JSONObject product;

    /**
     * All fourteen arguments are stored without checks; a null is passed on to SubmitAction as it
     * is.
     */
    public SubmitFormRunnable(ProductKnowledgeUi ui, JSONObject specs, EditText materialInput, EditText solventRatioInput, EditText drawMultipleInput, String[] colorValues, Spinner colorSpinner, String[] lineValues, Spinner lineSpinner, EditText priceInput, EditText stockInput, EditText weightInput, EditText noteInput, JSONObject product) {
        this.ui = ui;
        this.specs = specs;
        this.materialInput = materialInput;
        this.solventRatioInput = solventRatioInput;
        this.drawMultipleInput = drawMultipleInput;
        this.colorValues = colorValues;
        this.colorSpinner = colorSpinner;
        this.lineValues = lineValues;
        this.lineSpinner = lineSpinner;
        this.priceInput = priceInput;
        this.stockInput = stockInput;
        this.weightInput = weightInput;
        this.noteInput = noteInput;
        this.product = product;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments are passed by position, and seven of them are EditText, so swapping two inputs
        // in the SubmitAction call would still compile but save values into the wrong places.
        ProductKnowledgeUi ui = this.ui;
        JSONObject specs = this.specs;
        EditText materialInput = this.materialInput;
        EditText solventRatioInput = this.solventRatioInput;
        EditText drawMultipleInput = this.drawMultipleInput;
        String[] colorValues = this.colorValues;
        Spinner colorSpinner = this.colorSpinner;
        String[] lineValues = this.lineValues;
        Spinner lineSpinner = this.lineSpinner;
        EditText priceInput = this.priceInput;
        EditText stockInput = this.stockInput;
        EditText weightInput = this.weightInput;
        EditText noteInput = this.noteInput;
        JSONObject product = this.product;
        // A new SubmitAction is built on every run, so each run starts its own save.
        ui.runGuarded(new SubmitAction(ui, specs, materialInput, solventRatioInput, drawMultipleInput, colorValues, colorSpinner, lineValues, lineSpinner, priceInput, stockInput, weightInput, noteInput, product));
    }
}
