/*
 * Opens a scrollable form dialog that edits one row of a JSON array, or adds a row when the index
 * is negative. run builds one input per column and shows the dialog. It then hands the array,
 * index, dialog and failure callback to EntryDialogAction for delete, and to ButtonClickListener
 * for save, which also gets the row, its copy and the inputs.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorneto.livetranslator.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntryEditDialog implements JsonAction {

    public final ProductKnowledgeUi productKnowledgeUi;
    public final int rowIndex;
    public final JSONArray rowData;
    public final String[] headers;
    public final String[] rowValues;
    public final int[] columnIndexes;
    public final Runnable failureCallback;
    public final String title;

    public EntryEditDialog(ProductKnowledgeUi productKnowledgeUi, int rowIndex, JSONArray rowData, String[] headers, String[] rowValues, int[] columnIndexes, Runnable failureCallback, String title) {
        this.productKnowledgeUi = productKnowledgeUi;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
        this.headers = headers;
        this.rowValues = rowValues;
        this.columnIndexes = columnIndexes;
        this.failureCallback = failureCallback;
        this.title = title;
    }

    @Override
    public final void run() throws JSONException {
        ProductKnowledgeUi container = productKnowledgeUi;
        MainActivity activity = container.activity;
        int index = rowIndex;
        JSONArray data = rowData;

        // A negative index starts from an empty object, and the array is not read.
        JSONObject rowObject = index >= 0 ? data.getJSONObject(index) : new JSONObject();

        // Reparsing the serialized row gives a separate copy for the starting values, while the
        // live row object is also passed to the save listener.
        JSONObject originalCopy = new JSONObject(rowObject.toString());

        LinearLayout parentLayout = container.createColumn();
        ArrayList inputFields = new ArrayList();

        // headers[i] is the JSON key, rowValues[i] the label and columnIndexes[i] the input code,
        // so the other two arrays must be at least as long as headers; the last flag is true for
        // codes of 300 and up.
        for (int i = 0; i < headers.length; i++) {
            String header = rowValues[i];
            String value = originalCopy.optString(headers[i]);
            int inputType = columnIndexes[i];

            inputFields.add(container.addInput(inputType, parentLayout, header, value, inputType >= 300));
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(parentLayout);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        String dialogTitle = index >= 0 ? "编辑条目" : "添加条目";
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setView(scrollView);
        dialogBuilder.setNegativeButton("取消", null);
        String neutralButtonText = index >= 0 ? "删除本条" : null;
        // A null label leaves the neutral button out, so new entries get no delete button.
        dialogBuilder.setNeutralButton(neutralButtonText, null);
        dialogBuilder.setPositiveButton("保存", null);

        AlertDialog dialogInstance = dialogBuilder.create();
        // getButton returns null until the dialog is shown, and setting listeners on the buttons
        // themselves keeps a click from closing the dialog by itself.
        dialogInstance.show();

        Runnable callback = failureCallback;
        int rowIndex = this.rowIndex;
        JSONArray jsonArray = rowData;

        String[] stepNames = headers;
        if (rowIndex >= 0) {
            ProductKnowledgeUi ui = container;
            Button deleteButton = dialogInstance.getButton(-3);
            deleteButton.setOnClickListener(new EntryDialogAction(ui, jsonArray, rowIndex, dialogInstance, callback, 1));
        }

        Button saveButton = dialogInstance.getButton(-1);

        saveButton.setOnClickListener(new ButtonClickListener(container, stepNames, originalCopy, inputFields, title, rowObject, rowIndex, jsonArray, dialogInstance, callback));
    }
}
