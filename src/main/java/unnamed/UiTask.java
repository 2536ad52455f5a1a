/*
 * Bundles one deferred UI action as a Runnable. kind picks the action, and the owner and three
 * argument fields carry its inputs, whose types depend on the kind. The actions cover a support
 * panel's refund, image-upload and agreement steps and its message paging, a language list in the
 * main activity, a product recommendation job, a billing refund preview and live-comment replies.
 * Several of them pass work on to another task or to a confirmation dialog instead of finishing it
 * here. Each case casts the fields, so every constructor call must pair a kind with the argument
 * types that case expects.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiTask
implements Runnable {
    // Selects which of the UI actions below this task runs.
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object third = this.third;
        Object first = this.first;
        Object owner = this.owner;
        switch (kind) {
            // Any kind outside 0 to 9 lands here. It needs a checked box before showing a
            // confirmation dialog whose ImageLoadTask carries the order and note; otherwise it
            // only sets a status message.
            default: {
                SupportPanel supportPanel = (SupportPanel) owner;
                CheckBox checkBox = (CheckBox) first;
                JSONObject order = (JSONObject) third;
                String note = (String) second;
                if (!checkBox.isChecked()) {
                    supportPanel.setStatusMessage("\u8bf7\u5148\u786e\u8ba4\u9000\u6b3e\u8bf4\u660e\u3002");
                } else {
                    supportPanel.showConfirmDialog("\u63d0\u4ea4\u9000\u6b3e\u7533\u8bf7", "\u786e\u8ba4\u5411\u6b64\u4f1a\u5458\u8ba2\u5355\u63d0\u4ea4\u9000\u6b3e\u7533\u8bf7\uff1f", new ImageLoadTask(supportPanel, order, note));
                }
                return;
            }
            case 9: {
                SupportPanel supportPanel = (SupportPanel) owner;
                String url = (String) second;
                boolean[] opened = (boolean[]) first;
                String agreementKey = (String) third;
                try {
                    // opened[0] is set and agreementKey stored only after the view intent starts.
                    // Any exception, such as no app to handle the link, leaves both unchanged and
                    // shows a status message.
                    supportPanel.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    opened[0] = true;
                    supportPanel.agreementKey = agreementKey;
                }
                catch (Exception exception) {
                    supportPanel.setStatusMessage("\u65e0\u6cd5\u6253\u5f00\u534f\u8bae\uff0c\u8bf7\u5148\u914d\u7f6e\u53ef\u7528\u6d4f\u89c8\u5668\u3002");
                }
                return;
            }
            case 8: {
                SupportPanel supportPanel = (SupportPanel) owner;
                CheckBox checkBox = (CheckBox) first;
                String firstValue = (String) second;
                String secondValue = (String) third;
                supportPanel.getClass();
                // The upload dialog appears only when the box is checked and image bytes are held;
                // the PendingTask receives both string values.
                if (checkBox.isChecked() && supportPanel.sensitiveBytes != null) {
                    supportPanel.showConfirmDialog("\u4e0a\u4f20\u56fe\u7247", "\u8fd9\u5f20\u56fe\u7247\u5c06\u53d1\u9001\u5230\u5f53\u524d\u5de5\u5355\u3002", new PendingTask(0, supportPanel, firstValue, secondValue));
                } else {
                    supportPanel.setStatusMessage("\u8bf7\u5148\u68c0\u67e5\u56fe\u7247\u5e76\u52fe\u9009\u786e\u8ba4\u3002");
                }
                return;
            }
            case 7: {
                SupportPanel supportPanel = (SupportPanel) owner;
                JSONArray messages = (JSONArray) third;
                int[] shownCount = (int[]) second;
                LinearLayout container = (LinearLayout) first;
                if (messages != null) {
                    // Shows up to 20 older messages above the ones already shown.
                    int start = Math.max(0, messages.length() - shownCount[0] - 20);
                    int end = messages.length() - shownCount[0];
                    LinearLayout layout = new LinearLayout(supportPanel.activity);
                    layout.setOrientation(1);
                    for (int index = start; index < end; index++) {
                        JSONObject message = messages.optJSONObject(index);
                        if (message != null) {
                            // Messages whose sender_type is ADMIN get one label and all others
                            // another, followed by the creation time cut to 40 characters; the
                            // body is added underneath.
                            supportPanel.addText(layout, ("ADMIN".equals(message.optString("sender_type")) ? "\u5ba2\u670d" : "\u6211") + " \u00b7 " + SupportPanel.truncateText(40, message.optString("created_at")), 16);
                            supportPanel.addText(layout, message.optString("body"), 18);
                        }
                    }
                    // Example with 50 messages: shownCount 0 shows indexes 30 to 49 and sets it to
                    // 20; the next run shows 10 to 29 (count 40), then 0 to 9 (count 50), and
                    // later runs add an empty layout.
                    shownCount[0] = messages.length() - start;
                    // Index 0 places each older batch above the batches already shown.
                    container.addView(layout, 0);
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) owner;
                LinearLayout layout = (LinearLayout) first;
                EditText searchInput = (EditText) third;
                String selection = (String) second;
                String[] regionIds = MainActivity.REGION_IDS;
                // The list is rebuilt from scratch on each run; an empty query matches every entry
                // because contains("") is true.
                layout.removeAllViews();
                String query = searchInput.getText().toString().trim();
                boolean[] modes = {true, false};
                // Two passes run, the full-mode table first and then the other, so full-mode
                // matches come first and the second pass adds a fixed extra label to each button.
                // Every button's listener receives the selection and its table entry.
                for (int i = 0; i < 2; i++) {
                    boolean fullMode = modes[i];
                    for (String[] entry : ProviderCatalog.languageTable("qwen", fullMode)) {
                        if (entry[1].contains(query)) {
                            activity.addWithTopMargin(layout, LiveTranslatorUtils.createIconButton(activity, R.drawable.ic_globe, entry[1], fullMode ? "" : "\u4ec5\u5b57\u5e55", new LanguageClickListener(activity, selection, entry)), 4);
                        }
                    }
                }
                return;
            }
            case 5: {
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) owner;
                String input = (String) second;
                byte[] bytes = (byte[]) first;
                String extra = (String) third;
                // The result or the failure is posted through mainHandler, and the finally block
                // calls clearCachedKeyIf(bytes) on both paths.
                Handler mainHandler = productKnowledgeUi.mainHandler;
                try {
                    Recommendation recommendation = Preconditions.buildRecommendation(input, extra, bytes);
                    mainHandler.post(new DispatchTask(10, productKnowledgeUi, recommendation));
                }
                catch (Exception exception) {
                    mainHandler.post(new ConversionFailureTask(productKnowledgeUi, exception, 1));
                }
                finally {
                    productKnowledgeUi.clearCachedKeyIf(bytes);
                }
                return;
            }
            case 4: {
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) owner;
                Spinner spinner = (Spinner) second;
                EditText firstInput = (EditText) first;
                EditText secondInput = (EditText) third;
                // Cases 4, 2 and 1 only wrap a ConfigSaveTask and run it through the owner's
                // guarded runner.
                productKnowledgeUi.runGuarded(new ConfigSaveTask(productKnowledgeUi, spinner, firstInput, secondInput));
                return;
            }
            case 3: {
                BillingPanel billingPanel = (BillingPanel) owner;
                Object[] params = new Object[4];
                // params alternates keys and values, orderId first and reasonCode second, for
                // buildJson; the consumer receives both values along with the spinner and the code
                // list.
                params[0] = "orderId";
                String[] reasonCodes = (String[]) second;
                Spinner spinner = (Spinner) first;
                JSONObject order = (JSONObject) third;
                // The spinner position indexes reasonCodes directly, so position i selects
                // reasonCodes[i].
                String reasonCode = reasonCodes[spinner.getSelectedItemPosition()];
                String orderId = order.optString("id");
                params[1] = orderId;
                params[2] = "reasonCode";
                params[3] = reasonCode;
                billingPanel.loadPage("previewMembershipRefund", BillingPanel.buildJson(params), new ConfirmRefundConsumer(billingPanel, reasonCode, reasonCodes, spinner, orderId));
                return;
            }
            case 2: {
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) owner;
                JSONObject comment = (JSONObject) second;
                CategoryRule protocol = (CategoryRule) first;
                EditText input = (EditText) third;
                liveCommentPanel.runSafely(new ConfigSaveTask(liveCommentPanel, comment, protocol, input));
                return;
            }
            case 1: {
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) owner;
                EditText firstInput = (EditText) second;
                // Here second feeds the ConfigSaveTask's first input, and first feeds its second
                // input.
                EditText secondInput = (EditText) first;
                EditText thirdInput = (EditText) third;
                liveCommentPanel.runSafely(new ConfigSaveTask(liveCommentPanel, firstInput, secondInput, thirdInput, 0));
                return;
            }
            case 0: {
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) owner;
                String commentId = (String) second;
                RepeatedQuestion question = (RepeatedQuestion) first;
                JSONArray replies = (JSONArray) third;
                // The comment is looked up again by id because it may no longer exist; if it is
                // gone, only a toast is shown.
                JSONObject comment = liveCommentPanel.findCommentById(commentId);
                if (comment == null) {
                    liveCommentPanel.showToast("\u8bc4\u8bba\u5df2\u8fc7\u671f\uff0c\u8bf7\u8fd4\u56de\u516c\u5c4f\u9009\u62e9\u3002");
                } else {
                    liveCommentPanel.showReplyPage(question.question, replies, comment);
                }
                return;
            }
        }
    }

    /**
     * Fixes kind 8; the first string is stored in second and the other in third.
     */
    public UiTask(SupportPanel supportPanel, CheckBox checkBox, String firstValue, String secondValue) {
        this.kind = 8;
        this.owner = supportPanel;
        this.first = checkBox;
        this.third = secondValue;
        this.second = firstValue;
    }

    /**
     * Fixes kind 7; messages go to third, shownCount to second and the container to first, as case
     * 7 reads them.
     */
    public UiTask(SupportPanel supportPanel, JSONArray messages, int[] shownCount, LinearLayout container) {
        this.kind = 7;
        this.owner = supportPanel;
        this.third = messages;
        this.second = shownCount;
        this.first = container;
    }

    /**
     * The parameter order differs from the next constructor: here the third argument is stored in
     * third and the String in second.
     */
    public UiTask(Object owner, View view, Object third, String second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = view;
        this.third = third;
        this.second = second;
    }

    /**
     * Arguments are taken in the order owner, second, first, third.
     */
    public UiTask(Object owner, Object second, Object first, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
        this.third = third;
    }
}
