/*
 * Click handler for the product import dialog. Each click builds a ProductCheckTask from the
 * dialog's inputs, options, spinner, data and the dialog itself, and runs it through the UI's
 * runGuarded. The listener holds the views rather than their text, so the task gets the same
 * widgets on every click.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class ImportClickListener implements View.OnClickListener {
    public final ProductKnowledgeUi ui;
    public final EditText firstInput;
    public final EditText secondInput;
    public final String[] options;
    public final Spinner spinner;
    public final EditText thirdInput;
    public final EditText fourthInput;
    public final JSONObject data;
    public final AlertDialog dialog;

    public ImportClickListener(ProductKnowledgeUi productKnowledgeUi, EditText editText, EditText editText2, String[] strArr, Spinner spinner, EditText editText3, EditText editText4, JSONObject jSONObject, AlertDialog alertDialog) {
        this.ui = productKnowledgeUi;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.options = strArr;
        this.spinner = spinner;
        this.thirdInput = editText3;
        this.fourthInput = editText4;
        this.data = jSONObject;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        ProductCheckTask guarded = new ProductCheckTask(firstInput, secondInput, options, spinner, thirdInput, fourthInput, data, dialog);
        this.ui.runGuarded(guarded);
    }
}
