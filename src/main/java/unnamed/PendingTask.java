/*
 * Runs one of two account actions for a SupportPanel, chosen by mode. Mode 0 passes a copy of the
 * panel's sensitive bytes, with key and label, to an async save, and does nothing when the bytes
 * are null; any other mode submits an API call through the session service.
 */
package unnamed;

public final class PendingTask implements Runnable {
    public final int mode;
    public final SupportPanel owner;

    public final String key;
    public final String label;

    public PendingTask(int mode, SupportPanel owner, String key, String label) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SupportPanel panel = this.owner;
                byte[] targetByte = panel.sensitiveBytes;
                if (targetByte != null) {
                    // The clone gives the background task its own bytes, unaffected by later
                    // changes to the panel's array.
                    byte[] cloned = targetByte.clone();

                    String key = this.key;
                    String label = this.label;
                    panel.runAsyncAction(
                        new ConfigSaveTask(panel, key, label, cloned, 4),
                        new ValueConsumer(panel, key, 1)
                    );
                }
                return;
            }
            default: {
                ValueConsumer finalConsumer = new ValueConsumer(this.owner, this.key, 2);
                String targetId = this.owner.boundAccountId;
                // A busy panel or an invalid session gets a prompt and nothing starts; otherwise
                // the panel is marked busy and disabled before submission.
                if (this.owner.busy || !this.owner.isSessionValid(targetId)) {
                    this.owner.setStatusMessage("请先登录，或等待当前操作完成。");
                    return;
                }
                int epoch = this.owner.sessionEpoch;
                this.owner.busy = true;
                SupportPanel.setEnabledRecursive(this.owner.contentFrame, false);
                this.owner.statusView.setText("正在处理…");
                PanelResponseHandler handler = new PanelResponseHandler(this.owner, targetId, epoch, finalConsumer);

                this.owner.sessionService.submitAccountAction(handler, new ApiCallTask(3, this.key, this.label));
                return;
            }
        }
    }
}
