/*
 * Holds a ProductKnowledgeUi, a payload, five EditText inputs, a JsonCallback, a completion
 * Runnable and an extra JSON object. When run, it passes all of them unchanged to a new
 * ProductSaveTask through host.runGuarded.
 */
package unnamed;

import android.widget.EditText;

import org.json.JSONObject;

public final class SaveFormTask implements Runnable {

    public final ProductKnowledgeUi host;
    public final JSONObject payload;
    public final EditText nameInput;
    public final EditText amountInput;
    public final EditText noteInput;
    public final EditText contactInput;
    public final EditText codeInput;
    public final JsonCallback listener;
    public final Runnable onDone;
    public final JSONObject extra;

    public SaveFormTask(
            ProductKnowledgeUi host, JSONObject payload,
            EditText nameInput, EditText amountInput, EditText noteInput, EditText contactInput, EditText codeInput,
            JsonCallback listener, Runnable onDone, JSONObject extra) {
        this.host = host;
        this.payload = payload;
        this.nameInput = nameInput;
        this.amountInput = amountInput;
        this.noteInput = noteInput;
        this.contactInput = contactInput;
        this.codeInput = codeInput;
        this.listener = listener;
        this.onDone = onDone;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Arguments go in constructor order. The five EditTexts share one type, so a reordered
        // ProductSaveTask signature would swap inputs without a compile error. Each run builds a
        // new task.
        this.host.runGuarded(
                new ProductSaveTask(
                    this.host, this.payload,
                    this.nameInput, this.amountInput, this.noteInput, this.contactInput, this.codeInput,
                    this.listener, this.onDone, this.extra
                )
        );
    }
}
