/*
 * Runs one of two UI actions, chosen by the constructor used. Mode 0 clears a panel layout, has
 * SalesTermGuard evaluate the question against the approved product and market, and shows the
 * answer, its source, risks and an adopt button. Mode 1 reads manual price and inventory inputs
 * from a dialog, builds JSON for each, validates them as a product, copies them into the question
 * and dismisses the dialog. The Object fields hold different types in each mode, so each branch's
 * casts fit only its own constructor.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  final class ProductCheckTask implements JsonAction {

    /**
     * The panel constructor sets 0 and the dialog constructor sets 1; any nonzero value takes the
     * default branch.
     */
    public final int mode;

    /**
     * Typed Object because its content depends on the mode. For example, context is the
     * LiveCommentPanel in mode 0 and the currency EditText in mode 1.
     */
    public final Object context;
    public final EditText amountInput;
    public final Spinner spinner;
    public final Object samples;
    public final Object category;
    public final Object layout;
    public final JSONObject question;
    public final Object marketOptions;

    @Override
    public final void run() throws JSONException {
        switch(this.mode) {
            case 0:
                final LiveCommentPanel context = (LiveCommentPanel) this.context;
                final LinearLayout layout = (LinearLayout) this.layout;
                final String product = (String) this.category;
                final JSONArray jSONArray = (JSONArray) this.samples;
                final JSONObject[] observedAt = (JSONObject[]) this.marketOptions;
                context.checkAccountChanged();
                // Clears the old output so each run rebuilds the layout from scratch.
                layout.removeAllViews();
                // The spinner position indexes MARKETS, so both must list the markets in the
                // same order.
                final String s2 = LiveCommentPanel.MARKETS[this.spinner.getSelectedItemPosition()];
                // Wraps the choice objects passed to the panel constructor, starting at 0. It is
                // handed to the adopt button's action.
                final Choice choice = new Choice(0, observedAt);
                final JSONObject applicableApprovedProduct = context.findApprovedProduct();
                // Without an approved product, only a notice is shown and no request is made.
                if (applicableApprovedProduct == null) {
                    context.addTextView(layout, "\u8bf7\u5148\u5230\u5546\u54c1\u4e0e\u77e5\u8bc6\u9875\u786e\u8ba4\u5e76\u9009\u62e9\u5df2\u5ba1\u6279\u7684\u5728\u64ad\u5546\u54c1\u3002", 18);
                    return;
                }
                // The request JSON takes the product id and version from the approved product, the
                // question text (empty when missing), the category, the chosen market and the
                // samples.
                final JSONObject put = new JSONObject().put("productId", applicableApprovedProduct.optString("id")).put("productVersion", applicableApprovedProduct.optInt("version")).put("question", (this.question).optString("text", "")).put("category", product).put("market", s2).put("samples", jSONArray);
                // The version and account key are captured before the slow calls, so the check
                // below can discard results that arrive after the account has changed.
                final long version = context.version;
                final String accountKey = context.accountKey;
                final SessionService session = context.session;
                session.getClass();
                Recommendation evaluateProductAnswer;
                try {
                    // Any exception from fetching products or evaluating becomes a status message
                    // and a null result, which leads to the fallback notice below.
                    final JSONArray fetchProducts = session.products();
                    evaluateProductAnswer = SalesTermGuard.evaluateProductAnswer(session.currentProductId, fetchProducts, put);
                } catch (Exception ex) {
                    session.status.message = SessionService.errorMessage(ex);
                    session.publishStatus();
                    evaluateProductAnswer = null;
                }
                // If the panel moved to another version or account meanwhile, nothing is shown.
                if (!context.isCurrentVersion(version, accountKey)) {
                    return;
                }
                context.addTextView(layout, "\u5f53\u524d\u5546\u54c1\uff1a" + applicableApprovedProduct.optString("name") + " · 已审批版本 " + applicableApprovedProduct.optInt("version"), 18);
                if (evaluateProductAnswer == null) {
                    context.addTextView(layout, "\u6682\u65f6\u65e0\u6cd5\u53d6\u5f97\u5efa\u8bae\uff0c\u8bf7\u4eba\u5de5\u56de\u590d\u3002", 18);
                    return;
                }
                final FrameBuffers basis = (FrameBuffers) evaluateProductAnswer.basis;
                final String sourceId = (String) evaluateProductAnswer.sourceId;
                final String answer = (String) evaluateProductAnswer.answer;
                context.addTextView(layout, (String) evaluateProductAnswer.advice, 18);
                // Only the "approved-source" kind goes on to show the answer, its basis and the
                // adopt controls; every other kind shows just the advice.
                if (!"approved-source".equals((String) evaluateProductAnswer.kind)) {
                    return;
                }
                context.addTextView(layout, answer, 20);
                context.addTextView(layout, "\u4f9d\u636e\u6761\u76ee\uff1a" + sourceId + "\n" + (String) basis.pending + "\uff1a" + (String) basis.state, 16);
                context.addRiskSection(layout, "\u5ba1\u6279\u8bdd\u672f", answer);
                context.addTextView(layout, "\u5efa\u8bae\u4fdd\u6301\u5ba1\u6279\u539f\u6587\uff0c\u5e02\u573a\u63d0\u793a\u4e0d\u4f1a\u66ff\u4f60\u6539\u5199\u5546\u54c1\u4e8b\u5b9e\u3002", 16);
                // codePointCount counts a character outside the Basic Multilingual Plane as one,
                // not two. An answer over 150 code points gets a warning and no adopt button, and
                // the answer itself is left uncut.
                if (answer.codePointCount(0, answer.length()) > 150) {
                    context.addTextView(layout, "\u539f\u8bdd\u672f\u8d85\u8fc7\u5355\u6761\u56de\u590d 150 \u5b57\u4e0a\u9650\u3002\u8bf7\u81ea\u884c\u6574\u7406\u77ed\u56de\u590d\uff0c\u4e0d\u4f1a\u81ea\u52a8\u622a\u65ad\u539f\u6587\u3002", 18);
                    return;
                }
                // Identifies the product version and source entry behind the answer, for use by
                // the adopt action.
                final JSONObject put2 = new JSONObject().put("id", applicableApprovedProduct.optString("id")).put("version", applicableApprovedProduct.optInt("version")).put("name", applicableApprovedProduct.optString("name")).put("sourceId", sourceId);
                final CheckBox addCheckBox = context.addCheckBox(layout, "我确认观众问的是此商品，并已核对这条话术的依据与风险", false);
                // The action receives the captured version and account key, the confirmation
                // checkbox, the amount input, the evaluation and the choice.
                context.addButton(layout, "\u91c7\u7528\u4e3a\u4e2d\u6587\u56de\u590d（尚未翻译或发送）", new BindEmailTask(context, version, accountKey, put2, addCheckBox, this.amountInput, evaluateProductAnswer, choice));
                return;
            default:
                final EditText editText = (EditText) this.context;
                final String[] array = (String[]) this.layout;
                final EditText editText2 = (EditText) this.category;
                final EditText editText3 = (EditText) this.samples;
                final Dialog dialog = (AlertDialog) this.marketOptions;
                Object observedAt2;
                // An empty amount leaves price null. Otherwise price holds the trimmed amount and
                // currency, a manual source, and the current time as an ISO-8601 instant.
                if (this.amountInput.getText().toString().trim().isEmpty()) {
                    observedAt2 = null;
                } else {
                    observedAt2 = AppUtil.putTrimmedText(this.amountInput, new JSONObject(), "amount")
                            .put("currency", editText.getText().toString().trim())
                            .put("sourceType", "manual")
                            .put("sourceReference", "\u4eba\u5de5\u6838\u5bf9")
                            .put("observedAt", Instant.now().toString());
                }
                // The spinner position indexes the inventory state array. The "unknown" state
                // leaves inventory null.
                final String o = array[this.spinner.getSelectedItemPosition()];
                Object observedAt3;
                if ("unknown".equals(o)) {
                    observedAt3 = null;
                } else {
                    // Long.parseLong throws on an empty or non-numeric quantity. run then exits
                    // before the question is changed or the dialog is dismissed.
                    observedAt3 = new JSONObject()
                            .put("state", o)
                            .put("quantity", Long.parseLong(editText2.getText().toString().trim()))
                            .put("unit", editText3.getText().toString().trim())
                            .put("sourceType", "manual")
                            .put("sourceReference", "\u4eba\u5de5\u6838\u5bf9")
                            .put("observedAt", Instant.now().toString());
                }
                // The values are first validated as a product's price and inventory, then written
                // into question.
                final JSONObject sendProductCheck = new JSONObject().put("id", ContinuationHelpers.newProductId()).put("sku", "check").put("name", "check").put("price", ((observedAt2 == null) ? JSONObject.NULL : observedAt2)).put("inventory", ((observedAt3 == null) ? JSONObject.NULL : observedAt3));
                // If validation throws, the question stays unchanged and the dialog stays open.
                ContinuationHelpers.validateProduct(sendProductCheck);
                (this.question).put("price", ((observedAt2 == null) ? JSONObject.NULL : observedAt2)).put("inventory", ((observedAt3 == null) ? JSONObject.NULL : observedAt3));
                dialog.dismiss();
                return;
        }

    }

    /**
     * Dialog constructor (mode 1): editText is the amount, editText2 the currency, array the
     * inventory states, editText3 the quantity and editText4 the unit.
     */
    public ProductCheckTask(EditText editText, EditText editText2, String[] array, Spinner spinner, EditText editText3, EditText editText4, JSONObject jSONObject, AlertDialog alertDialog) {
        this.mode = 1;
        this.amountInput = editText;
        this.context = editText2;
        this.layout = array;
        this.spinner = spinner;
        this.category = editText3;
        this.samples = editText4;
        this.question = jSONObject;
        this.marketOptions = alertDialog;
    }
    /**
     * Panel constructor (mode 0): choices become the options wrapped in a Choice, and layout is
     * where the output is drawn.
     */
    public ProductCheckTask(LiveCommentPanel panel, LinearLayout layout, JSONObject question, String category, JSONArray samples, EditText amountInput, Spinner spinner, JSONObject[] choices) {
        this.mode = 0;
        this.context = panel;
        this.layout = layout;
        this.question = question;
        this.category = category;
        this.samples = samples;
        this.amountInput = amountInput;
        this.spinner = spinner;
        this.marketOptions = choices;
    }
}
