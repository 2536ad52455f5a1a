/*
 * Reports a failed result conversion on a ProductKnowledgeUi, for TIFF under kind 0 and for legacy
 * Excel under any other kind. Both paths show a toast and then return to the import view. An
 * IllegalArgumentException supplies its own message, and any other exception gets a fixed text.
 */
package unnamed;

public final class ConversionFailureTask implements Runnable {
    public final int kind;
    public final ProductKnowledgeUi ui;
    public final Exception error;

    public ConversionFailureTask(ProductKnowledgeUi productKnowledgeUi, Exception exc, int kind) {
        this.kind = kind;
        this.ui = productKnowledgeUi;
        this.error = exc;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Exception exc = this.error;
        ProductKnowledgeUi productKnowledgeUi = this.ui;
        switch (kind) {
            case 0:
                // Acts only while startedAt still equals generation and cachedMeta equals the
                // session's account key; otherwise it returns without touching the UI.
                if (productKnowledgeUi.startedAt == productKnowledgeUi.generation && productKnowledgeUi.cachedMeta.equals(productKnowledgeUi.session.accountKey())) {
                    String tiffMessage = "TIFF 结果处理失败，请另存为 PNG";
                    if (exc instanceof IllegalArgumentException) {
                        tiffMessage = exc.getMessage();
                    }
                    productKnowledgeUi.showToast(tiffMessage);
                    productKnowledgeUi.showImport();
                    return;
                }
                return;
            default:
                if (productKnowledgeUi.startedAt == productKnowledgeUi.generation && productKnowledgeUi.cachedMeta.equals(productKnowledgeUi.session.accountKey())) {
                    String excelMessage = "旧版 Excel 结果处理失败，请检查文件";
                    if (exc instanceof IllegalArgumentException) {
                        excelMessage = exc.getMessage();
                    }
                    productKnowledgeUi.showToast(excelMessage);
                    productKnowledgeUi.showImport();
                    return;
                }
                return;
        }
    }
}
