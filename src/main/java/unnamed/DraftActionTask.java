/*
 * Runnable for the product draft list. Kind 0 adds a draft while fewer than 500 are held, by
 * running an OrderAction through ui.runGuarded. Every other kind shows a dialog of numbered draft
 * names and passes the choice to a ChoiceListener. The same JSONArray instance is handed to those
 * actions.
 */
package unnamed;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DraftActionTask implements Runnable {
    public final int kind;
    public final ProductKnowledgeUi ui;
    public final JSONArray arr;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The test uses >=, so a list of exactly 500 drafts is already full.
                if (arr.length() >= 500) {
                    ui.showToast("单批最多 500 个商品");
                    return;
                }

                final JSONObject merged = new JSONObject();
                JSONObject params = new JSONObject();
                // The edited draft is appended to arr (put at index length), then the review page
                // is shown again.
                final DialogAction uploadTask = new DialogAction(arr.length(), arr);

                final EditorActionRunnable success = new EditorActionRunnable(ui, 4);
                ui.runGuarded(new OrderAction(ui, params, uploadTask, success, merged, 2));
                break;
            }

            default:
                String[] names = new String[arr.length()];

                for (int i = 0; i < arr.length(); ++i) {
                    // Labels are 1-based: the draft at index 0 is shown as "1. " followed by its
                    // name.
                    names[i] = (i + 1) + ". " + arr.optJSONObject(i).optString("name");
                }

                new AlertDialog.Builder(ui.activity).setTitle("选择要移除的草稿").setItems(names, new ChoiceListener(1, ui, arr)).setNegativeButton("取消", null).show();
        }
    }
    public DraftActionTask(final ProductKnowledgeUi localProductKnowledgeUi, final JSONArray localJSONArray, final int localKind) {
        this.kind = localKind;
        this.ui = localProductKnowledgeUi;
        this.arr = localJSONArray;
    }
}
