/*
 * Runs one of several save actions picked by `payload`, with `owner`, `primary`, `secondary` and
 * `tertiary` holding different types for each kind. Kind 0 saves the live-comment connection
 * fields, kind 1 stores one auto-reply answer, kind 2 rolls product knowledge back to a chosen
 * version, and any other kind saves the recognition (OCR) connection settings. `onResult` is a
 * separate path: it reads the same fields as a support panel, two strings and image bytes, and
 * submits them as an account action. Validation and storage failures end in `failIllegalArgument`
 * with a user-facing message.
 */
package unnamed;

import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigSaveTask implements JsonAction, SupportPanelOperation {
    public final Object owner;
    public final int payload;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Generic form: `kind` goes to `payload`, and the caller must supply objects whose types match
     * that kind's casts in `run` or `onResult`.
     */
    public ConfigSaveTask(Object owner, Object primary, Object secondary, Object tertiary, int kind) {
        this.payload = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Builds kind 3, which `run` handles in its default branch; the spinner goes into `tertiary`
     * and the two text fields into `primary` and `secondary`.
     */
    public ConfigSaveTask(ProductKnowledgeUi productKnowledgeUi, Spinner spinner, EditText editText, EditText editText2) {
        this.payload = 3;
        this.owner = productKnowledgeUi;
        this.tertiary = spinner;
        this.primary = editText;
        this.secondary = editText2;
    }

    @Override
    public void onResult(PanelResponseHandler panelResponseHandler) {
        SupportPanel supportPanel = (SupportPanel) this.owner;
        String firstText = (String) this.primary;
        String secondText = (String) this.secondary;
        byte[] imageBytes = (byte[]) this.tertiary;
        supportPanel.getClass();
        try {
            SessionService sessionService = supportPanel.sessionService;
            sessionService.getClass();
            // 5242880 is 5 × 1024 × 1024 bytes, so an image of exactly 5 MB passes and one byte
            // more is refused through `notifyResult` without sending anything.
            if (imageBytes.length > 5242880) {
                sessionService.notifyResult(panelResponseHandler, false, "图片不能超过5MB", null);
                return;
            }
            // The action gets its own copy, because the `finally` below zero-fills the caller's
            // array on every path, including the size refusal and any exception.
            byte[] imageCopy = (byte[]) imageBytes.clone();
            sessionService.submitAccountAction(new ReplyHandler(sessionService, imageCopy, panelResponseHandler, 1), new ActionTask(firstText, secondText, imageCopy, 2));
        } finally {
            Arrays.fill(imageBytes, (byte) 0);
        }
    }

    @Override
    public void run() throws JSONException {
        switch (this.payload) {
            case 0:
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) this.owner;
                EditText editText = (EditText) this.primary;
                EditText editText2 = (EditText) this.secondary;
                EditText editText3 = (EditText) this.tertiary;
                // The inner calls run first, so `channel`, `tikKey` and `cookie` land in one new
                // `JSONObject` before it is saved.
                liveCommentPanel.saveTextSettings(AppUtil.putTrimmedText(editText3, AppUtil.putTrimmedText(editText2, AppUtil.putTrimmedText(editText, new JSONObject(), "channel"), "tikKey"), "cookie"), new ActionRunnable(liveCommentPanel, 7));
                return;
            case 1:
                LiveCommentPanel liveCommentPanel2 = (LiveCommentPanel) this.owner;
                JSONObject jSONObject = (JSONObject) this.secondary;
                CategoryRule realtimeProtocol = (CategoryRule) this.tertiary;
                EditText editText4 = (EditText) this.primary;
                liveCommentPanel2.checkAccountChanged();
                // Writes the trimmed answer into the caller's map under the rule id before the
                // save is tried, so that map keeps the edit even if saving fails.
                jSONObject.put(realtimeProtocol.id, editText4.getText().toString().trim());
                SessionService sessionService2 = liveCommentPanel2.session;
                sessionService2.checkOutputMode(liveCommentPanel2.accountKey);
                try {
                    // Any failure in parsing, storing or clearing the reply state is caught and
                    // replaced by one generic message, and the follow-up action is skipped.
                    LinkedHashMap answers = SessionService.parseAutoReplies(jSONObject);
                    // Stored per account under `autoreplies`, wrapped as `{"answers": {...}}`.
                    sessionService2.store.saveKnowledge(sessionService2.account.getString("account_id"), "autoreplies", new JSONObject().put("answers", new JSONObject(answers)));
                    sessionService2.clearAutoReplyState();
                } catch (Exception e) {
                    RequestHandler2.failIllegalArgument("固定话术未保存，请检查内容和本机存储");
                    return;
                }
                liveCommentPanel2.runSafely(new PublicChatAction(liveCommentPanel2, 1));
                return;
            case 2:
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) this.owner;
                JSONObject jSONObject2 = (JSONObject) this.primary;
                JSONObject jSONObject3 = (JSONObject) this.secondary;
                JSONObject jSONObject4 = (JSONObject) this.tertiary;
                // The revision comes from `primary`, the target reference from `secondary` and the
                // version from `tertiary`. A missing `version` makes `getInt` throw
                // `JSONException`, which `run` declares.
                productKnowledgeUi.submitSave("products", jSONObject2.optLong("revision"), "rollback", ProductKnowledgeUi.idReference(jSONObject3).put("version", jSONObject4.getInt("version")), new EditorActionRunnable(productKnowledgeUi, 15));
                return;
            default:
                ProductKnowledgeUi productKnowledgeUi2 = (ProductKnowledgeUi) this.owner;
                AdapterView adapterView = (Spinner) this.tertiary;
                EditText editText5 = (EditText) this.primary;
                EditText editText6 = (EditText) this.secondary;
                productKnowledgeUi2.checkAccount();
                SessionService sessionService3 = productKnowledgeUi2.session;
                String accountId = productKnowledgeUi2.accountId;
                // Spinner position 1 selects `singapore` and every other position `beijing`. The
                // workspace is stored trimmed, and the key is read through `readText`.
                JSONObject settings = AppUtil.putTrimmedText(editText5, new JSONObject().put("region", adapterView.getSelectedItemPosition() == 1 ? "singapore" : "beijing"), "workspace").put("apiKey", ProductKnowledgeUi.readText(editText6));
                if (accountId == null) {
                    sessionService3.getClass();
                } else if (accountId.equals(sessionService3.accountKey()) && sessionService3.canChangeAccount() && sessionService3.ocrSession == null) {
                    try {
                        JSONObject savedSettings = sessionService3.store.loadKnowledge(sessionService3.account.getString("account_id"), "ocrsettings");
                        String apiKey = settings.optString("apiKey").trim();
                        // A blank key keeps the key already saved, so region and workspace can be
                        // changed without typing the key again.
                        if (apiKey.isEmpty()) {
                            apiKey = savedSettings.optString("apiKey");
                        }
                        String region = settings.getString("region");
                        String workspace = settings.getString("workspace").trim();
                        String systemPrompt = CloudProductImporter.SYSTEM_PROMPT;
                        // Called inside the `try`, so a failure building the endpoint from region
                        // and workspace lands in the catch below.
                        TranslationChatClient.buildEndpointUrl(region, workspace);
                        // The key must be 1 to 4096 visible ASCII characters (0x21 to 0x7e), with
                        // no spaces or control characters. A key containing a space, for example,
                        // is refused.
                        if (apiKey == null || !apiKey.matches("[\\x21-\\x7e]{1,4096}")) {
                            throw new IllegalArgumentException("请保存用于资料识别的千问连接密钥");
                        }
                        sessionService3.store.saveKnowledge(sessionService3.account.getString("account_id"), "ocrsettings", new JSONObject().put("region", region).put("workspace", workspace).put("apiKey", apiKey));
                    } catch (Exception e2) {
                        RequestHandler2.failIllegalArgument("识别设置未保存，请检查区域、业务空间、密钥和本机存储");
                        return;
                    }
                    // Clears the key field only after a successful save.
                    editText6.setText("");
                    productKnowledgeUi2.showToast("识别设置已加密保存");
                    productKnowledgeUi2.showImport();
                    return;
                }
                RequestHandler2.failIllegalArgument("请停止识别、同传和直播后再保存");
                return;
        }
    }

    /**
     * Builds kind 1: `jSONObject` is the answer map that `run` edits in place, and
     * `realtimeProtocol.id` is the key the trimmed text is stored under.
     */
    public ConfigSaveTask(LiveCommentPanel liveCommentPanel, JSONObject jSONObject, CategoryRule realtimeProtocol, EditText editText) {
        this.payload = 1;
        this.owner = liveCommentPanel;
        this.secondary = jSONObject;
        this.tertiary = realtimeProtocol;
        this.primary = editText;
    }
}
