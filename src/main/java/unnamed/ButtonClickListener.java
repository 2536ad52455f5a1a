/*
 * Click listener that captures everything a save needs at construction and turns each click into a
 * SaveEntryTask run through the product knowledge UI's runGuarded. The listener does no work
 * itself. Every click builds a fresh task from the same captured references, so repeated clicks
 * submit repeated tasks.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ButtonClickListener implements View.OnClickListener {

    public final ProductKnowledgeUi ui;

    public final String[] keys;

    public final JSONObject entry;

    public final ArrayList values;

    public final String name;

    public final JSONObject source;

    public final int position;

    public final JSONArray entries;

    public final AlertDialog dialog;

    public final Runnable callback;

    public ButtonClickListener(ProductKnowledgeUi productKnowledgeUi, String[] strArr, JSONObject jSONObject, ArrayList arrayList, String str, JSONObject jSONObject2, int i, JSONArray jSONArray, AlertDialog alertDialog, Runnable runnable) {
        this.ui = productKnowledgeUi;
        this.keys = strArr;
        this.entry = jSONObject;
        this.values = arrayList;
        this.name = str;
        this.source = jSONObject2;
        this.position = i;
        this.entries = jSONArray;
        this.dialog = alertDialog;
        this.callback = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // All captured values except the UI are passed on in constructor order; the UI is the one
        // that runs the task.
        SaveEntryTask saveEntryTask = new SaveEntryTask(this.keys, this.entry, this.values, this.name, this.source, this.position, this.entries, this.dialog, this.callback);
        this.ui.runGuarded(saveEntryTask);
    }
}
