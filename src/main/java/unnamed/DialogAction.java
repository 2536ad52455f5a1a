package unnamed;

import android.content.Intent;

import com.dorneto.livetranslator.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two actions of the product page. Built with the page, run opens the system document picker
 * for request code 610 (product file), 611 (terms file), 613 (cloud recognition) or 614 (legacy
 * XLS/TIFF); MainActivity.onActivityResult takes the chosen file. Built with a list, it is the
 * callback of a reviewed draft entry and puts the edited product back at its index.
 */
public final class DialogAction implements JsonAction, JsonCallback {
    /** The request code, or the list index for the callback form. */
    public final int code;
    public final ProductKnowledgeUi ui;
    public final JSONArray items;

    public DialogAction(int requestCode, ProductKnowledgeUi ui) {
        this.code = requestCode;
        this.ui = ui;
        this.items = null;
    }

    public DialogAction(int index, JSONArray items) {
        this.code = index;
        this.ui = null;
        this.items = items;
    }

    @Override
    public final void run() {
        ProductKnowledgeUi ui = this.ui;
        ui.checkAccount();
        if (ui.busy) {
            ui.showToast("正在处理文件，请稍候");
            return;
        }
        // The result is accepted only for the account stored here; no export text is pending.
        ui.pendingImportText = "";
        ui.statusText = ui.accountId;
        String[] types;
        if (code == 611) {
            types = new String[]{"application/json", "text/csv", "text/comma-separated-values", "text/plain"};
        } else if (code == 614) {
            types = new String[]{"application/vnd.ms-excel", "image/tiff"};
        } else {
            types = new String[]{"application/json", "text/csv", "text/comma-separated-values", "text/plain",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/pdf",
                    "image/png", "image/jpeg", "image/webp", "image/bmp"};
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types);
        MainActivity activity = ui.listener.activity;
        try {
            activity.startActivityForResult(intent, code);
        } catch (Exception e) {
            activity.showMessage("设备没有可用的文件选择器");
        }
    }

    @Override
    public final void onResult(JSONObject product) throws JSONException {
        items.put(code, product);
    }
}
