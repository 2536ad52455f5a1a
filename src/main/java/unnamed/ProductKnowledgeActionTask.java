/*
 * Runs one product-knowledge action on the given ProductKnowledgeUi, picked by an integer code,
 * with payload as the scope the action reads or edits. Codes 0 to 2 hand a GroupEditDialogTask for
 * terms, knowledge items or phrases to runGuarded. Code 3 builds the price and stock dialog, 5
 * asks for an export format, 4 and 6 open the term and rule editors, and 7 runs an OrderAction.
 * Any other code selects the product named by the payload's id and shows the product list, turning
 * failures into toasts.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.dorneto.livetranslator.MainActivity;

import java.time.DateTimeException;

import org.json.JSONObject;

public final class ProductKnowledgeActionTask implements Runnable {
    /**
     * Selects the branch in run. Only the values 0 to 7 have their own case; every other value,
     * negative ones included, takes the product selection path.
     */
    public final int action;
    public final ProductKnowledgeUi host;
    /**
     * For the default path this object must hold an "id" string; the other codes pass it on as the
     * scope being edited.
     */
    public final JSONObject payload;

    public ProductKnowledgeActionTask(int action, ProductKnowledgeUi host, JSONObject payload) {
        this.action = action;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 open group editors whose key, label and length arrays are matched by index
        // and must stay equal in length.
        int actionCode = this.action;
        JSONObject editScope = this.payload;
        ProductKnowledgeUi productKnowledgeUi = this.host;
        switch (actionCode) {
            case 0:
                String[] termKeys = {"sourceText", "targetText", "targetLanguage"};
                String[] termLabels = {"源词", "目标译法", "语言代码（如 en）"};
                int[] termLengths = {120, 300, 20};
                productKnowledgeUi.runGuarded(new GroupEditDialogTask(productKnowledgeUi, editScope, "terms", "商品专用词", termKeys, termLabels, termLengths));
                break;
            case 1:
                String[] knowledgeFields = {"category", "text"};
                String[] knowledgeLabels = {"类别", "内容"};
                int[] knowledgeLengths = {80, 1000};
                productKnowledgeUi.runGuarded(new GroupEditDialogTask(productKnowledgeUi, editScope, "knowledgeItems", "知识条目", knowledgeFields, knowledgeLabels, knowledgeLengths));
                break;
            case 2:
                String[] phraseFields = {"category", "language", "text"};
                String[] phraseLabels = {"类别", "语言代码（如 en）", "话术原文"};
                int[] phraseLengths = {80, 20, 1000};
                productKnowledgeUi.runGuarded(new GroupEditDialogTask(productKnowledgeUi, editScope, "outwardPhrases", "商品话术", phraseFields, phraseLabels, phraseLengths));
                break;
            case 3:
                MainActivity activity = productKnowledgeUi.activity;
                // Either lookup yields null when the payload has no such object, and each input
                // below then falls back to its default.
                JSONObject priceScope = editScope.optJSONObject("price");
                JSONObject stockScope = editScope.optJSONObject("inventory");
                LinearLayout content = productKnowledgeUi.createColumn();
                productKnowledgeUi.addText(content, "只记录核对后的资料，留空可不设置价格与库存。", 18);
                // The amount starts empty when no price group is stored, which matches the hint
                // that blank fields leave price and stock unset.
                EditText amountInput = productKnowledgeUi.addInput(40, content, "价格金额", priceScope == null ? "" : priceScope.optString("amount"), false);
                // When no stored group exists the dialog starts with USD, "unknown" stock and 件 as
                // defaults.
                EditText currencyInput = productKnowledgeUi.addInput(3, content, "币种（三位大写代码，如 USD）", priceScope == null ? "USD" : priceScope.optString("currency"), false);
                // This same array goes to ImportClickListener, which maps the spinner position
                // back to a state code. The display labels passed next must stay in the same order
                // and length.
                String[] stockStates = {"unknown", "in-stock", "low-stock", "out-of-stock", "preorder"};
                // The spinner starts on the stored state string, or "unknown" when no inventory
                // group exists.
                Spinner stateSpinner = productKnowledgeUi.addSpinner(content, "库存状态", stockStates, new String[]{"未设置", "有货", "库存较少", "缺货", "预售"}, stockScope != null ? stockScope.optString("state") : "unknown");
                EditText quantityInput = productKnowledgeUi.addInput(15, content, "数量（整数）", stockScope != null ? stockScope.optString("quantity") : "", false);
                EditText unitInput = productKnowledgeUi.addInput(30, content, "单位", stockScope == null ? "件" : stockScope.optString("unit"), false);
                // The column is wrapped in a ScrollView so the form can scroll when it is taller
                // than the dialog.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(content);
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("价格与库存")
                        .setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存本组", null).create();
                // The button exists only after show(). Setting its listener directly keeps the
                // dialog open on save, so the listener gets the dialog to close itself.
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new ImportClickListener(productKnowledgeUi, amountInput, currencyInput, stockStates, stateSpinner, quantityInput, unitInput, editScope, dialog));
                break;
            case 4:
                productKnowledgeUi.editTerm(editScope, new JSONObject());
                break;
            case 5:
                MainActivity exportActivity = productKnowledgeUi.activity;
                // The chosen item index goes to the listener: 0 is JSON and 1 is CSV, so the item
                // order is part of the contract.
                new AlertDialog.Builder(exportActivity).setTitle("选择导出格式")
                        .setItems(new String[]{"JSON（含候选，推荐备份）", "CSV（便于表格编辑，不含候选）"}, new ChoiceListener(0, productKnowledgeUi, editScope))
                        .setNegativeButton("取消", null).show();
                break;
            case 6:
                productKnowledgeUi.editRule(editScope, new JSONObject());
                break;
            case 7:
                JSONObject addedScope = new JSONObject();
                EditorActionRunnable productAction = new EditorActionRunnable(productKnowledgeUi, 15);
                productKnowledgeUi.runGuarded(new OrderAction(productKnowledgeUi, addedScope, null, productAction, editScope, 2));
                break;
            default:
                try {
                    // checkAccount runs before the selection. If it throws, selectProduct and
                    // showProducts are both skipped and the catch blocks below report the problem.
                    productKnowledgeUi.checkAccount();
                    productKnowledgeUi.session.selectProduct(editScope.getString("id"));
                    // NumberFormatException extends IllegalArgumentException, so it must be caught
                    // first to get its own message. A missing "id" raises JSONException and gets
                    // the generic text.
                    productKnowledgeUi.showProducts();
                } catch (NumberFormatException invalid) {
                    // This message comes from the NumberFormatException branch, which is matched
                    // before the general handler.
                    productKnowledgeUi.showToast("请输入有效数字");
                } catch (DateTimeException invalid) {
                    // DateTimeException is not an IllegalArgumentException, so without this catch
                    // it would fall to the generic retry text. Here it gets its own date-format
                    // hint.
                    productKnowledgeUi.showToast("日期请填写为年-月-日，例如 2026-09-12");
                } catch (Exception failure) {
                    // Validation failures show their own message; anything else gets a generic
                    // retry prompt.
                    boolean validationProblem = failure instanceof IllegalArgumentException || failure instanceof IllegalStateException;
                    // For validation failures the exception's own message is what the user sees.
                    productKnowledgeUi.showToast(validationProblem ? failure.getMessage() : "操作未完成，请检查内容后重试");
                }
                break;
        }
    }
}
