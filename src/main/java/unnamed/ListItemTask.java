/*
 * Runnable that holds one of two actions, chosen by kind, which is set by the constructor used.
 * Kind 0 wraps the terms object, a new DialogAction, an EditorActionRunnable and a fresh empty
 * JSONObject in an OrderAction and passes it to the UI's runGuarded. Kind 1 removes the entry at
 * index from the JSON array, dismisses the dialog and then runs the stored callback.
 */
package unnamed;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListItemTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object extra;
    public final JSONArray items;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                ProductKnowledgeUi ui = (ProductKnowledgeUi) this.owner;
                JSONObject terms = (JSONObject) this.extra;
                int products = this.index;
                JSONArray formatEntries = this.items;
                JSONObject updated = new JSONObject();
                DialogAction onConfirm = new DialogAction(products, formatEntries);
                EditorActionRunnable onNegative = new EditorActionRunnable(ui, 4);
                ui.runGuarded(new OrderAction(ui, terms, onConfirm, onNegative, updated, 2));
                return;
            }
            default: {
                JSONArray list = this.items;
                int position = this.index;
                AlertDialog dialog = (AlertDialog) this.owner;
                Runnable onConfirm = (Runnable) this.extra;
                // The removal comes before the callback, so the callback already sees the
                // shortened array.
                list.remove(position);
                dialog.dismiss();
                onConfirm.run();
            }
        }
    }

    /**
     * Builds kind 1. The parameters go into items, index, owner and extra in the order the default
     * branch reads them.
     */
    public ListItemTask(JSONArray products, int formatEntries, AlertDialog assignments, Runnable key) {
        this.kind = 1;
        this.items = products;
        this.index = formatEntries;
        this.owner = assignments;
        this.extra = key;
    }

    /**
     * Builds kind 0, where index carries the category value that becomes the DialogAction's first
     * argument.
     */
    public ListItemTask(ProductKnowledgeUi ui, JSONObject terms, JSONArray products, int category) {
        this.kind = 0;
        this.owner = ui;
        this.extra = terms;
        this.items = products;
        this.index = category;
    }
}
