/*
 * Builds one page of a product-knowledge screen, chosen by kind: 0 lists terms, 1 lists market
 * rules, 2 lists products, and any other value reviews pending imported material. Each page is
 * built on the ProductKnowledgeUi through buildPage, addText and addButton. Each button carries a
 * task object that receives the ui and the relevant JSON collection or entry. A missing required
 * array makes getJSONArray throw JSONException, which run passes on.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SectionBuilder implements JsonAction {
    public final int kind;
    public final ProductKnowledgeUi ui;

    public SectionBuilder(ProductKnowledgeUi productKnowledgeUi, int kind) {
        this.kind = kind;
        this.ui = productKnowledgeUi;
    }

    @Override
    public final void run() throws JSONException {
        // This loop counter is shared by the term, product and rule lists; only the case taken
        // uses it, so it always starts at 0.
        int index = 0;
        int kind = this.kind;
        ProductKnowledgeUi productKnowledgeUi = this.ui;
        switch (kind) {
            // The default branch is written first but is taken only for kinds other than 0, 1 and
            // 2. It breaks in both paths, so it never falls into case 0.
            default:
                productKnowledgeUi.checkAccount();
                JSONObject material = productKnowledgeUi.pendingMaterial;
                // With no pending material there is nothing to review, so the import screen is
                // shown instead of a page.
                if (material == null) {
                    productKnowledgeUi.showImport();
                    break;
                } else {
                    JSONArray entries = material.getJSONArray("entries");
                    LinearLayout layout = productKnowledgeUi.buildPage("核对商品资料 · " + entries.length() + " 条", new EditorActionRunnable(productKnowledgeUi, 0), false);
                    productKnowledgeUi.addText(layout, productKnowledgeUi.lastError, 18);
                    // Buttons are numbered from 1, so entry 0 is labelled "1. name". A missing sku
                    // shows placeholder text saying no product number was filled in. Each button's
                    // task gets the whole entries array plus its index.
                    for (int i = 0; i < entries.length(); i = i + 1) {
                        JSONObject entry = entries.getJSONObject(i);
                        productKnowledgeUi.addButton(layout, (i + 1) + ". " + entry.optString("name") + "\n" + entry.optString("sku", "未填商品编号"), new ListItemTask(productKnowledgeUi, entry, entries, i));
                    }
                    // The confirmation checkbox starts unchecked and is handed, along with the
                    // entries, to the store action added below.
                    CheckBox addCheckBox = productKnowledgeUi.addCheckBox(layout, "已对照原文核对全部商品，确认保存为草稿", false);
                    productKnowledgeUi.addButton(layout, "添加商品草稿", new DraftActionTask(productKnowledgeUi, entries, 0));
                    // The remove-drafts button appears only when there are at least two entries,
                    // so a single imported entry gets no remove option.
                    if (entries.length() > 1) {
                        productKnowledgeUi.addButton(layout, "移除不需要的草稿", new DraftActionTask(productKnowledgeUi, entries, 1));
                    }
                    productKnowledgeUi.addButton(layout, "确认入库（仍需审批）", new DeferredAction(productKnowledgeUi, addCheckBox, entries, 3));
                    productKnowledgeUi.addButton(layout, "取消本次导入", new EditorActionRunnable(productKnowledgeUi, 13));
                    break;
                }
            case 0:
                JSONObject terms = productKnowledgeUi.loadCollection("terms");
                JSONArray termEntries = terms.getJSONArray("entries");
                LinearLayout termLayout = productKnowledgeUi.buildPage("专用词 · " + termEntries.length() + " 条", new EditorActionRunnable(productKnowledgeUi, 10), false);
                productKnowledgeUi.addButton(termLayout, "新增词条", new ProductKnowledgeActionTask(4, productKnowledgeUi, terms));
                productKnowledgeUi.addButton(termLayout, "从文件导入词库", new EditorActionRunnable(productKnowledgeUi, 11));
                productKnowledgeUi.addButton(termLayout, "导出词库文件", new ProductKnowledgeActionTask(5, productKnowledgeUi, terms));
                // An empty list adds a note that new or imported terms still need approval, and
                // the loop below then adds nothing.
                if (termEntries.length() == 0) {
                    productKnowledgeUi.addText(termLayout, "暂无专用词。新建或导入后需要审批。", 18);
                }
                while (index < termEntries.length()) {
                    JSONObject term = termEntries.getJSONObject(index);
                    // Each label shows source → target and the target language, then approved or
                    // pending. Enabled defaults to true, so the disabled suffix appears only when
                    // the flag is present and false.
                    productKnowledgeUi.addButton(termLayout, term.optString("sourceText") + " → " + term.optString("targetText") + "\n" + term.optString("targetLanguage") + " · " + (term.optBoolean("approved") ? "已审批" : "待审批") + (term.optBoolean("enabled", true) ? "" : " · 已停用"), new DialogActionTask(productKnowledgeUi, terms, term, 0));
                    index++;
                }
                break;
            case 2:
                JSONObject products = productKnowledgeUi.loadCollection("products");
                JSONArray productList = products.getJSONArray("products");
                LinearLayout productLayout = productKnowledgeUi.buildPage("商品库 · " + productList.length() + " 件", new EditorActionRunnable(productKnowledgeUi, 3), false);
                productKnowledgeUi.addButton(productLayout, "新建商品", new ProductKnowledgeActionTask(7, productKnowledgeUi, products));
                if (productList.length() == 0) {
                    productKnowledgeUi.addText(productLayout, "还没有商品。可以新建或从资料导入。", 18);
                }
                while (index < productList.length()) {
                    JSONObject product = productList.getJSONObject(index);
                    String str = product.optString("name") + "\n" + product.optString("sku") + " · " + ProductKnowledgeUi.statusLabel(product.optString("status"));
                    // The product whose id equals the session's current product id gets an extra
                    // marker naming it the current product.
                    if (product.optString("id").equals(productKnowledgeUi.session.currentProductId)) {
                        str = str.concat(" · 当前商品");
                    }
                    productKnowledgeUi.addButton(productLayout, str, new DialogActionTask(productKnowledgeUi, products, product, 2));
                    index++;
                }
                break;
            case 1:
                JSONObject rules = productKnowledgeUi.loadCollection("rules");
                JSONArray ruleList = rules.getJSONArray("rules");
                LinearLayout ruleLayout = productKnowledgeUi.buildPage("市场规则", new EditorActionRunnable(productKnowledgeUi, 3), false);
                productKnowledgeUi.addText(ruleLayout, "规则命中仅作风险提示，不构成法律意见", 18);
                productKnowledgeUi.addButton(ruleLayout, "新增规则", new ProductKnowledgeActionTask(6, productKnowledgeUi, rules));
                if (ruleList.length() == 0) {
                    productKnowledgeUi.addText(ruleLayout, "暂无规则；未配置不代表没有风险。", 18);
                }
                while (index < ruleList.length()) {
                    JSONObject rule = ruleList.getJSONObject(index);
                    // Each rule's terms array is flattened through joinLines onto the label's
                    // second line, below market, language and status.
                    productKnowledgeUi.addButton(ruleLayout, rule.optString("market") + " · " + rule.optString("language") + " · " + ProductKnowledgeUi.statusLabel(rule.optString("status")) + "\n" + ProductKnowledgeUi.joinLines(rule.optJSONArray("terms")), new DialogActionTask(productKnowledgeUi, rules, rule, 1));
                    index++;
                }
                break;
        }
    }
}
