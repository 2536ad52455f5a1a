package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Saves the cloud recognition settings form (kind 4): region by picker position, workspace, and
 * the API key, where an empty key field keeps the key already saved. The key field is wiped
 * afterwards.
 */
public final class FormSaveRunnable implements Runnable {
    public static final String[] REGIONS = {"beijing", "singapore"};

    public final ProductKnowledgeUi ui;
    public final Spinner regionPicker;
    public final EditText workspaceInput;
    public final EditText keyInput;
    public final int kind;

    public FormSaveRunnable(ProductKnowledgeUi ui, Spinner regionPicker, EditText workspaceInput, EditText keyInput,
            int kind) {
        this.ui = ui;
        this.regionPicker = regionPicker;
        this.workspaceInput = workspaceInput;
        this.keyInput = keyInput;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ProductKnowledgeUi ui = this.ui;
        ui.runGuarded(() -> {
            ui.checkAccount();
            SessionService session = ui.session;
            AccountClient store = session.store;
            if (store == null || session.account == null) {
                throw new IllegalStateException("请先登录");
            }
            String accountId = session.account.getString("account_id");
            JSONObject saved = store.loadKnowledge(accountId, "ocrsettings");
            String key = keyInput.getText().toString().trim();
            if (key.isEmpty()) {
                key = saved.optString("apiKey");
            }
            if (key.isEmpty()) {
                throw new IllegalArgumentException("请填写 API 密钥");
            }
            JSONObject settings = new JSONObject()
                    .put("region", REGIONS[Math.max(0, regionPicker.getSelectedItemPosition())])
                    .put("workspace", ProductKnowledgeUi.readText(workspaceInput)).put("apiKey", key);
            store.saveKnowledge(accountId, "ocrsettings", settings);
            keyInput.setText("");
            ui.clearCachedKey();
            ui.showToast("识别设置已保存");
            ui.showImport();
        });
    }
}
