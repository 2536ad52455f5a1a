/*
 * Opens a dialog for editing the JSON array stored under key in json. It edits a copy, lets
 * LinearLayoutTask build the editable rows into a scrolling column, and hands that copy to
 * ClickActionListener when the save button is pressed.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorneto.livetranslator.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupEditDialogTask implements JsonAction {
    public final ProductKnowledgeUi host;
    public final JSONObject json;
    public final String key;
    public final String title;
    public final String[] labels;
    public final String[] hints;
    public final int[] flags;

    public GroupEditDialogTask(
            ProductKnowledgeUi host,
            JSONObject json,
            String key,
            String title,
            String[] labels,
            String[] hints,
            int[] flags
    ) {
        this.host = host;
        this.json = json;
        this.key = key;
        this.title = title;
        this.labels = labels;
        this.hints = hints;
        this.flags = flags;
    }

    @Override
    public final void run() throws JSONException {
        MainActivity activity = host.activity;
        JSONArray source = json.optJSONArray(key);
        // Work on a copy so edits are only applied when the group is saved.
        JSONArray workingArray = source == null ? new JSONArray() : new JSONArray(source.toString());
        LinearLayout content = host.createColumn();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存本组", null)
                .create();
        // A one-slot array lets the rebuild task receive a reference to itself, so it can hold and
        // re-run its own instance.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = new LinearLayoutTask(host, content, workingArray, labels, hints, flags, key, rebuild);
        rebuild[0].run();
        dialog.show();
        // The listener is attached after show() because AlertDialog buttons exist only once shown.
        // Setting it directly replaces the builder's null listener, so a tap does not dismiss the
        // dialog automatically, and ClickActionListener receives the dialog instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new ClickActionListener(host, json, key, workingArray, dialog)
        );
    }
}
