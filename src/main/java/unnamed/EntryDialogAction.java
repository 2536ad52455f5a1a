package unnamed;

import android.app.AlertDialog;
import android.view.View;
import org.json.JSONArray;

/**
 * The "delete this entry" button of the entry editor: after a confirmation the row is removed,
 * the editor closes and the list callback runs.
 */
public final class EntryDialogAction implements View.OnClickListener {
    public final ProductKnowledgeUi ui;
    public final JSONArray rows;
    public final int rowIndex;
    public final AlertDialog dialog;
    public final Runnable callback;
    public final int kind;

    public EntryDialogAction(ProductKnowledgeUi ui, JSONArray rows, int rowIndex, AlertDialog dialog, Runnable callback, int kind) {
        this.ui = ui;
        this.rows = rows;
        this.rowIndex = rowIndex;
        this.dialog = dialog;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        ui.confirm("删除本条", "确认删除这一条？", new ListItemTask(rows, rowIndex, dialog, callback));
    }
}
