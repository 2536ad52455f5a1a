/*
 * Groups several panel actions in one class with two entry points. onResult places a membership
 * order through the support panel's SessionService. run uses kind to choose between saving
 * context-memory settings (0), saving translation settings (1), and building a product edit page
 * (any other kind). The fields are untyped Objects whose meaning depends on kind and entry point,
 * so each path casts them to what it expects, and a mismatched pairing fails with
 * ClassCastException.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderAction implements SupportPanelOperation, JsonAction {
    public final int kind;
    public final Object owner;
    public final Object json;
    public final Object options;
    public final Object view;
    public final Object input;

    /**
     * Sets kind 1 and stores the views in the slots that run's kind 1 reads. The first spinner
     * goes to view, the first text field to input, the second text field to json, and the second
     * spinner to options.
     */
    public OrderAction(LiveCommentPanel liveCommentPanel, Spinner spinner, EditText editText, EditText editText2, Spinner spinner2) {
        this.kind = 1;
        this.owner = liveCommentPanel;
        this.view = spinner;
        this.input = editText;
        this.json = editText2;
        this.options = spinner2;
    }

    @Override
    public void onResult(PanelResponseHandler panelResponseHandler) {
        // For orders, owner is the SupportPanel, json the plan, options the provider names, view
        // the provider spinner, and input the agreement version text.
        SupportPanel supportPanel = (SupportPanel) this.owner;
        JSONObject jSONObject = (JSONObject) this.json;
        ArrayList arrayList = (ArrayList) this.options;
        Spinner spinner = (Spinner) this.view;
        String str = (String) this.input;
        SessionService sessionService = supportPanel.sessionService;
        // The plan code comes from the plan's code key. The provider is the list entry at the
        // spinner's selected position, so position 1 picks the second entry.
        String optString = jSONObject.optString("code");
        String str2 = (String) arrayList.get(spinner.getSelectedItemPosition());
        sessionService.getClass();
        // A blank or whitespace-only agreement version is rejected before any account check.
        if (str.trim().isEmpty()) {
            sessionService.notifyResult(panelResponseHandler, false, "\u8bf7\u5148\u9605\u8bfb\u5e76\u660e\u786e\u786e\u8ba4\u5f53\u524d\u7248\u672c\u7684\u4f1a\u5458\u670d\u52a1\u534f\u8bae", null);
        } else if (sessionService.account == null || sessionService.status.accountBusy) {
            sessionService.notifyResult(panelResponseHandler, false, "\u8bf7\u5148\u767b\u5f55\u5e76\u7b49\u5f85\u5f53\u524d\u8d26\u53f7\u64cd\u4f5c\u7ed3\u675f", null);
        } else {
            // The auth epoch and access token are read now and passed into the task, so the task
            // works with the values from the moment of submission.
            long epoch = sessionService.authEpoch;
            String optString2 = sessionService.account.optString("access_token");
            String savedRequest;
            try {
                // The order intent is stored before anything is submitted. Any failure to store
                // it, including a JSON error, reports failure and returns without submitting.
                savedRequest = sessionService.requestIntent("membership.order", new JSONObject().put("planCode", optString).put("paymentProvider", str2).put("agreementVersion", str));
            } catch (Exception unused) {
                sessionService.notifyResult(panelResponseHandler, false, "\u8ba2\u5355\u8bf7\u6c42\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\uff0c\u8bf7\u5148\u68c0\u67e5\u672c\u673a\u5b58\u50a8\u548c\u5df2\u6709\u8ba2\u5355", null);
                return;
            }
            // The handler gets the saved request and action name so it can report the outcome. The
            // task gets the agreement version, epoch, token, saved request, plan code and
            // provider.
            sessionService.submitAccountAction(new RequestResultHandler(sessionService, savedRequest, "membership.order", panelResponseHandler), new MembershipOrderTask(sessionService, str, epoch, optString2, savedRequest, optString, str2));
        }
    }

    @Override
    public void run() throws JSONException {
        int i = this.kind;
        Object obj = this.input;
        Object obj2 = this.view;
        Object obj3 = this.json;
        Object obj4 = this.options;
        Object obj5 = this.owner;
        switch (i) {
            case 0:
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) obj5;
                CheckBox checkBox = (CheckBox) obj3;
                CheckBox checkBox2 = (CheckBox) obj4;
                Spinner spinner = (Spinner) obj2;
                EditText editText = (EditText) obj;
                // Saving goes ahead when the enable box is unchecked, or when both boxes are
                // checked. Checking only the first box shows a toast and saves nothing.
                if (!checkBox.isChecked() || checkBox2.isChecked()) {
                    // The endpoint comes from MEMORY_ENDPOINTS at the spinner's position, so the
                    // two lists must keep the same order. The API key field is added through
                    // putTrimmedText, and then the enabled flag is added. ActionRunnable kind 0 is
                    // the completion step.
                    liveCommentPanel.saveTextSettings(AppUtil.putTrimmedText(editText, new JSONObject().put("contextMemoryEndpoint", LiveCommentPanel.MEMORY_ENDPOINTS[spinner.getSelectedItemPosition()]), "contextMemoryApiKey").put("contextMemoryEnabled", checkBox.isChecked()), new ActionRunnable(liveCommentPanel, 0));
                    return;
                } else {
                    liveCommentPanel.showToast("\u542f\u7528\u524d\u8bf7\u786e\u8ba4\u7528\u9014\u548c\u6a21\u578b\u7528\u91cf");
                    return;
                }
            case 1:
                LiveCommentPanel liveCommentPanel2 = (LiveCommentPanel) obj5;
                Spinner spinner2 = (Spinner) obj2;
                EditText editText2 = (EditText) obj;
                EditText editText3 = (EditText) obj3;
                Spinner spinner3 = (Spinner) obj4;
                // Nested putTrimmedText calls add workspace and then qwenKey on top of region.
                // targetLanguage comes from languageCodes at the second spinner's position.
                // ActionRunnable kind 7 is the completion step.
                liveCommentPanel2.saveTextSettings(AppUtil.putTrimmedText(editText3, AppUtil.putTrimmedText(editText2, new JSONObject().put("region", LiveCommentPanel.REGIONS[spinner2.getSelectedItemPosition()]), "workspace"), "qwenKey").put("targetLanguage", TranslationChatClient.languageCodes[spinner3.getSelectedItemPosition()]), new ActionRunnable(liveCommentPanel2, 7));
                return;
            default:
                // Here owner is the ProductKnowledgeUi, json the product, options an optional
                // callback, view the back action, and input another JSONObject that is passed on
                // to the save task.
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) obj5;
                JSONObject jSONObject = (JSONObject) obj3;
                JsonCallback callback = (JsonCallback) obj4;
                Runnable onBack = (Runnable) obj2;
                JSONObject jSONObject2 = (JSONObject) obj;
                // Works on a copy made by reparsing the product's text, so the sub-editors and the
                // form never change the caller's JSONObject.
                JSONObject jSONObject3 = new JSONObject(jSONObject.toString());
                // The page title, and the save label further down, depend on whether a callback is
                // present.
                LinearLayout buildPage = productKnowledgeUi.buildPage(callback == null ? "\u7f16\u8f91\u5546\u54c1" : "\u6838\u5bf9\u5546\u54c1\u8349\u7a3f", onBack, true);
                productKnowledgeUi.addText(buildPage, "\u4fdd\u5b58\u4e3a\u8349\u7a3f\u540e\u9700\u53e6\u884c\u5ba1\u6279\u3002\u4ef7\u683c\u3001\u5e93\u5b58\u53ca\u8bdd\u672f\u8bf7\u5bf9\u7167\u539f\u59cb\u8d44\u6599\u6838\u5bf9\u3002", 18);
                // Each addInput gets its own number (120, 200, 120, 2000, 6000). The final flag is
                // true only for the last two fields.
                EditText addInput = productKnowledgeUi.addInput(120, buildPage, "\u5546\u54c1\u7f16\u53f7\uff08\u5fc5\u586b\uff09", jSONObject3.optString("sku"), false);
                EditText addInput2 = productKnowledgeUi.addInput(200, buildPage, "\u5546\u54c1\u540d\u79f0\uff08\u5fc5\u586b\uff09", jSONObject3.optString("name"), false);
                EditText addInput3 = productKnowledgeUi.addInput(120, buildPage, "\u5206\u7c7b", jSONObject3.optString("category"), false);
                EditText addInput4 = productKnowledgeUi.addInput(2000, buildPage, "\u7b80\u4ecb", jSONObject3.optString("summary"), true);
                // The aliases array is shown through joinLines.
                EditText addInput5 = productKnowledgeUi.addInput(6000, buildPage, "\u522b\u540d\uff08\u6bcf\u884c\u4e00\u4e2a\uff09", ProductKnowledgeUi.joinLines(jSONObject3.optJSONArray("aliases")), true);
                // The four sub-editor buttons share the copied product and differ only in task
                // kind, 0 to 3.
                productKnowledgeUi.addButton(buildPage, "\u7f16\u8f91\u5546\u54c1\u4e13\u7528\u8bcd", new ProductKnowledgeActionTask(0, productKnowledgeUi, jSONObject3));
                productKnowledgeUi.addButton(buildPage, "\u7f16\u8f91\u77e5\u8bc6\u6761\u76ee", new ProductKnowledgeActionTask(1, productKnowledgeUi, jSONObject3));
                productKnowledgeUi.addButton(buildPage, "\u7f16\u8f91\u5546\u54c1\u8bdd\u672f", new ProductKnowledgeActionTask(2, productKnowledgeUi, jSONObject3));
                productKnowledgeUi.addButton(buildPage, "\u7f16\u8f91\u4ef7\u683c\u4e0e\u5e93\u5b58", new ProductKnowledgeActionTask(3, productKnowledgeUi, jSONObject3));
                // The save task gets the copy, all five inputs, the callback, the back action, and
                // the extra JSONObject.
                productKnowledgeUi.addButton(buildPage, callback == null ? "\u4fdd\u5b58\u4e3a\u8349\u7a3f" : "\u4fdd\u5b58\u672c\u6761\u6838\u5bf9\u7ed3\u679c", new SaveFormTask(productKnowledgeUi, jSONObject3, addInput, addInput2, addInput3, addInput4, addInput5, callback, onBack, jSONObject2));
                return;
        }
    }

    /**
     * The argument order is owner, json, options, view, input, then kind. This differs from the
     * order the view-based constructor uses.
     */
    public OrderAction(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.kind = i;
        this.owner = obj;
        this.json = obj2;
        this.options = obj3;
        this.view = obj4;
        this.input = obj5;
    }
}
