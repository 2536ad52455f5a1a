package unnamed;

/**
 * Reports the outcome of ImageTask's background work on the support page, if that page is still
 * shown for the same account: 0 report not saved, 1 report saved, 2 the picked image could not be
 * read, 3 an uploaded ticket image could not be shown.
 */
public final class PanelStatusTask implements Runnable {
    public final SupportPanel panel;
    public final String accountId;
    public final int generation;
    public final int status;

    public PanelStatusTask(SupportPanel panel, String accountId, int generation, int status) {
        this.panel = panel;
        this.accountId = accountId;
        this.generation = generation;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (status) {
            case 0:
            case 1:
                SupportPanel.onReportSaved(panel, accountId, generation, status == 1);
                return;
            case 2:
                if (panel.isCurrentAccount(generation, accountId)) {
                    panel.setStatusMessage("图片无法读取，请选择 5MB 以内的 JPEG、PNG 或 WebP 图片。");
                }
                return;
            default:
                if (panel.isCurrentAccount(generation, accountId)) {
                    panel.setStatusMessage("工单图片无法显示，请稍后重试。");
                }
        }
    }
}
