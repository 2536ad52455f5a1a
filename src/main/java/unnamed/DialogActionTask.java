/*
 * Runnable that drives the product-knowledge screens, where its index picks one step: drawing a
 * term or rule detail page, opening an editor, asking for confirmation, or sending a save. Detail
 * pages build their buttons as new instances of this class with other indexes, so confirmation
 * dialogs chain into the save steps (6 to 17, 8 to 13, 10 to 14). Saves send the snapshot's
 * revision and only the item's id reference, and pass an EditorActionRunnable to submitSave (12
 * for terms, 1 for rules).
 */
package unnamed;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogActionTask implements Runnable {
    public final int index;
    public final ProductKnowledgeUi screen;
    public final JSONObject snapshot;
    public final JSONObject item;

    public DialogActionTask(ProductKnowledgeUi screen, JSONObject snapshot, JSONObject item, int index) {
        this.index = index;
        this.screen = screen;
        this.snapshot = snapshot;
        this.item = item;
    }

    @Override
    public void run() {
        int index = this.index;
        ProductKnowledgeUi screen = this.screen;
        JSONObject item = this.item;
        JSONObject snapshot = this.snapshot;
        switch (index) {
            // Term detail page, whose back action is EditorActionRunnable 12, the same one passed
            // after term saves.
            case 0: {
                LinearLayout page = screen.buildPage(item.optString("sourceText"), new EditorActionRunnable(screen, 12), false);
                screen.addText(page, item.optString("targetText") + "\n目标语言：" + item.optString("targetLanguage"), 20);
                // The priority falls back to 70 when the entry has none.
                screen.addText(page, "适用商品：" + item.optString("product", "") + "\n优先级：" + item.optInt("priority", 70), 18);
                screen.addButton(page, "编辑词条", new DialogActionTask(screen, snapshot, item, 3));
                // enabled counts as true when it is absent, so an entry without the flag still
                // gets the approve and disable buttons.
                if (!item.optBoolean("approved") && item.optBoolean("enabled", true)) {
                    // the approval task gets the entry and the snapshot in swapped slots
                    screen.addButton(page, "审批词条", new DialogActionTask(screen, item, snapshot, 4));
                }
                if (item.optBoolean("enabled", true)) {
                    screen.addButton(page, "停用词条", new DialogActionTask(screen, snapshot, item, 5));
                }
                screen.addButton(page, "删除词条", new DialogActionTask(screen, snapshot, item, 6));
                return;
            }
            // Rule detail page whose buttons depend on status: approve appears only for draft, and
            // disable appears for any status except disabled.
            case 1: {
                LinearLayout page = screen.buildPage("规则详情", new EditorActionRunnable(screen, 1), false);
                screen.addText(page, ProductKnowledgeUi.joinLines(item.optJSONArray("terms")) + "\n" + item.optString("reason"), 18);
                screen.addText(page, "建议处理：" + item.optString("suggestedAction"), 18);
                screen.addButton(page, "编辑规则", new DialogActionTask(screen, snapshot, item, 7));
                if ("draft".equals(item.optString("status"))) {
                    screen.addButton(page, "审批规则", new DialogActionTask(screen, snapshot, item, 8));
                }
                if (!"disabled".equals(item.optString("status"))) {
                    screen.addButton(page, "停用规则", new DialogActionTask(screen, snapshot, item, 9));
                }
                screen.addButton(page, "删除规则", new DialogActionTask(screen, snapshot, item, 10));
                return;
            }
            // Indexes 2, 15 and 16 all lead to showProduct with the same arguments.
            case 2:
                screen.showProduct(snapshot, item);
                return;
            case 3:
                screen.editTerm(snapshot, item);
                return;
            // highRisk is true when the entry is flagged or when TranslationRouteUtils finds the
            // source/target pair risky; it picks the stronger wording and is passed on to
            // DispatchTask2.
            case 4: {
                // here the entry sits in the snapshot slot and the snapshot in the item slot
                JSONObject entry = this.snapshot;
                boolean highRisk = entry.optBoolean("highRisk")
                        || TranslationRouteUtils.isHighRisk(entry.optString("sourceText"), entry.optString("targetText"));
                String title = highRisk ? "核对高风险词条" : "审批词条";
                String message = highRisk
                        ? "该词条涉及金额、库存、承诺或敏感内容。请再次确认译法及适用范围准确。"
                        : "确认译法与适用范围准确，允许后续同传使用？";
                JSONObject data = this.item;
                screen.confirm(title, message, new DispatchTask2(screen, data, entry, highRisk, 0));
                return;
            }
            case 5:
                // optLong gives 0 when the snapshot has no revision.
                screen.submitSave("terms", snapshot.optLong("revision"), "disable", ProductKnowledgeUi.idReference(item), new EditorActionRunnable(screen, 12));
                return;
            case 6:
                // Confirming runs index 17, which reaches the default branch and deletes the term.
                screen.confirm("删除词条", "删除后需重新录入或从导出文件恢复。", new DialogActionTask(screen, snapshot, item, 17));
                return;
            case 7:
                screen.editRule(snapshot, item);
                return;
            case 8:
                screen.confirm("审批规则", "确认规则词、市场、语言与风险等级准确？", new DialogActionTask(screen, snapshot, item, 13));
                return;
            case 9: {
                long revision = snapshot.optLong("revision");
                JSONObject idOnly = ProductKnowledgeUi.idReference(item);
                screen.submitSave("rules", revision, "disable", idOnly, new EditorActionRunnable(screen, 1));
                return;
            }
            case 10:
                screen.confirm("删除规则", "该规则将从本账号资料中移除。", new DialogActionTask(screen, snapshot, item, 14));
                return;
            // Runs an OrderAction through runGuarded with index 15 as its follow-up, which shows
            // the product page again.
            case 11: {
                DialogActionTask next = new DialogActionTask(screen, snapshot, item, 15);
                screen.runGuarded(new OrderAction(screen, item, null, next, snapshot, 2));
                return;
            }
            case 12: {
                // Product history page whose back action is index 16, which returns to the product
                // page.
                LinearLayout page = screen.buildPage("商品历史", new DialogActionTask(screen, snapshot, item, 16), false);
                JSONArray history = snapshot.optJSONArray("history");
                if (history != null && history.length() != 0) {
                    // Walks the history array from its last element to its first, keeping only
                    // entries whose productId equals the item's id.
                    for (int i = history.length() - 1; i >= 0; i--) {
                        JSONObject entry = history.optJSONObject(i);
                        if (entry != null && item.optString("id").equals(entry.optString("productId"))) {
                            JSONObject entrySnapshot = entry.optJSONObject("snapshot");
                            StringBuilder builder = new StringBuilder("版本 ")
                                    .append(entry.optInt("version")).append(" · ");
                            String kind = entry.optString("changeKind");
                            // As an example, version 3 with changeKind rollback-2 reads "版本 3 ·
                            // 历史恢复"; approve and disable get their own words, and any other kind
                            // reads as an edit.
                            String label = builder.append(kind.startsWith("rollback") ? "历史恢复"
                                    : "approve".equals(kind) ? "审批"
                                    : "disable".equals(kind) ? "停用" : "编辑").toString();
                            // Entries without a snapshot keep the one-line label.
                            if (entrySnapshot != null) {
                                label = label + "\n" + entrySnapshot.optString("name") + " · "
                                        + entrySnapshot.optString("summary");
                            }
                            // Each button hands the history entry, the snapshot and the item to
                            // DraftActionRunnable mode 1.
                            screen.addButton(page, label, new DraftActionRunnable(screen, entry, snapshot, item, 1));
                        }
                    }
                } else {
                    // Reached when history is missing or empty.
                    screen.addText(page, "暂无历史记录", 18);
                }
                return;
            }
            case 13: {
                long revision = snapshot.optLong("revision");
                JSONObject idOnly = ProductKnowledgeUi.idReference(item);
                screen.submitSave("rules", revision, "approve", idOnly, new EditorActionRunnable(screen, 1));
                return;
            }
            case 14: {
                long revision = snapshot.optLong("revision");
                JSONObject idOnly = ProductKnowledgeUi.idReference(item);
                screen.submitSave("rules", revision, "delete", idOnly, new EditorActionRunnable(screen, 1));
                return;
            }
            case 15:
                screen.showProduct(snapshot, item);
                return;
            case 16:
                screen.showProduct(snapshot, item);
                return;
            // Handles index 17, and any index not listed above, by deleting the term.
            default:
                screen.submitSave("terms", snapshot.optLong("revision"), "delete", ProductKnowledgeUi.idReference(item), new EditorActionRunnable(screen, 12));
                return;
        }
    }
}
