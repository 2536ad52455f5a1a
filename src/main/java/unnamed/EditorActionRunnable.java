/*
 * Maps a numeric id to one action of the product-knowledge screen, so one Runnable class can serve
 * many buttons and callbacks. The constructor captures the screen and the id, and run switches on
 * the id to either call a screen method directly or wrap work in runGuarded with a SectionBuilder
 * or DialogAction. Id 13 asks for confirmation and hands over a new instance with id 14, which
 * does the actual import cancellation.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class EditorActionRunnable implements Runnable {
    public final ProductKnowledgeUi ui;
    /**
     * Selects the branch in run; any value outside 0 to 17 falls to the default, which reloads
     * exactly as id 12 does.
     */
    public final int id;

    public EditorActionRunnable(ProductKnowledgeUi productKnowledgeUi, int id) {
        this.id = id;
        this.ui = productKnowledgeUi;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.id;
        ProductKnowledgeUi productKnowledgeUi = this.ui;
        switch (i) {
            case 0:
                productKnowledgeUi.showImport();
                return;
            case 1:
                productKnowledgeUi.runGuarded(new SectionBuilder(productKnowledgeUi, 1));
                return;
            case 2:
                // With no back action set nothing happens; in form mode the back action goes
                // through confirm, titled as leaving the editor and warning that unsaved changes
                // will be discarded, instead of running at once.
                Runnable runnable = productKnowledgeUi.backAction;
                if (runnable != null) {
                    if (productKnowledgeUi.formMode) {
                        productKnowledgeUi.confirm("离开编辑", "未保存的修改将丢弃。", runnable);
                    } else {
                        runnable.run();
                    }
                    return;
                }
                return;
            case 3:
                productKnowledgeUi.showHome();
                return;
            case 4:
                productKnowledgeUi.reloadTerms();
                return;
            case 5:
                // DialogAction gets a numeric code, 610 here, alongside the screen; ids 6, 7 and
                // 11 pass 613, 614 and 611 the same way.
                productKnowledgeUi.runGuarded(new DialogAction(610, productKnowledgeUi));
                return;
            case 6:
                productKnowledgeUi.runGuarded(new DialogAction(613, productKnowledgeUi));
                return;
            case 7:
                productKnowledgeUi.runGuarded(new DialogAction(614, productKnowledgeUi));
                return;
            case 8:
                productKnowledgeUi.showOcrSettings();
                return;
            case 9:
                // Recognition is cancelled before the import view is shown again.
                productKnowledgeUi.cancelRecognition();
                productKnowledgeUi.showImport();
                return;
            case 10:
                productKnowledgeUi.showHome();
                return;
            case 11:
                productKnowledgeUi.runGuarded(new DialogAction(611, productKnowledgeUi));
                return;
            case 12:
                ProductKnowledgeUi.reload(productKnowledgeUi);
                return;
            case 13:
                // The draft is not dropped here: confirm gets a new instance with id 14, whose
                // branch does the clearing, and the message says the unsaved draft is discarded
                // while the source file and existing products stay unchanged.
                productKnowledgeUi.confirm("取消导入", "未入库草稿将丢弃，原文件与现有商品不变。", new EditorActionRunnable(productKnowledgeUi, 14));
                return;
            case 14:
                SessionService sessionService = productKnowledgeUi.session;
                // The importer's pending draft is dropped before the reference is, so a late
                // confirm no longer finds it.
                if (sessionService.importDrafts != null) {
                    sessionService.importDrafts.pendingDraft = null;
                }
                sessionService.importDrafts = null;
                // Scope is reset to an empty string, not null, and the message is set before
                // publishStatus so the published status carries the import-preview-cancelled text.
                sessionService.importScope = "";
                sessionService.status.message = "导入预览已取消";
                sessionService.publishStatus();
                productKnowledgeUi.pendingMaterial = null;
                productKnowledgeUi.showImport();
                return;
            case 15:
                productKnowledgeUi.showProducts();
                return;
            case 16:
                // Ids 16 and 17 run the same steps: close everything, then show the import view.
                productKnowledgeUi.closeAll();
                productKnowledgeUi.showImport();
                return;
            case 17:
                productKnowledgeUi.closeAll();
                productKnowledgeUi.showImport();
                return;
            default:
                ProductKnowledgeUi.reload(productKnowledgeUi);
                return;
        }
    }
}
