/*
 * A runnable for a support panel whose constructor argument order chooses the action: path before
 * message sets mode 0, and message before path sets mode 1. Mode 0 starts an image read for a
 * message through the session service on its IO executor. Mode 1 hands the message and path to the
 * panel's async action runner.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final SupportPanel session;
    public final String path;
    public final JSONObject message;

    public ImageLoadTask(SupportPanel supportPanel, String str, JSONObject jSONObject) {
        this.mode = 0;
        this.session = supportPanel;
        this.path = str;
        this.message = jSONObject;
    }

    public ImageLoadTask(SupportPanel supportPanel, JSONObject jSONObject, String str) {
        this.mode = 1;
        this.session = supportPanel;
        this.message = jSONObject;
        this.path = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SupportPanel supportPanel = this.session;
                String path = this.path;
                String messageId = this.message.optString("id");
                // A second read is ignored while the panel is busy or its bound account session is
                // not valid.
                if (!supportPanel.busy && supportPanel.isSessionValid(supportPanel.boundAccountId)) {
                    String str = supportPanel.boundAccountId;
                    // The account and epoch captured now go into the loader, tying its result to
                    // this session.
                    int i = supportPanel.sessionEpoch;
                    supportPanel.busy = true;
                    supportPanel.statusView.setText("正在读取图片…");

                    SessionService sessionService = supportPanel.sessionService;
                    MemberImageLoader loader = new MemberImageLoader(i, supportPanel, str, path);
                    // The service runs one account operation at a time. accountBusy is set and
                    // published before the ConnectTask is queued. Without an account, or while
                    // busy, the loader gets a failure at once.
                    if (sessionService.account != null && !sessionService.status.accountBusy) {
                        long j = sessionService.authEpoch;
                        String optString = sessionService.account.optString("access_token");
                        MembershipApiClient client = sessionService.membershipClient();
                        sessionService.status.accountBusy = true;
                        sessionService.publishStatus();

                        sessionService.ioExecutor.execute(new ConnectTask(sessionService, j, optString, client, path, messageId, loader, 1));
                    } else {
                        loader.loadPreview(false, "请登录并等待当前操作结束", null);
                    }
                }
                return;
            }
            default: {
                SupportPanel supportPanel = this.session;
                JSONObject jSONObject = this.message;
                String str = this.path;
                SessionResultCallback action = new SessionResultCallback(supportPanel, jSONObject, str, 0);
                JsonEventConsumer callback = new JsonEventConsumer(supportPanel, 0);
                supportPanel.runAsyncAction(action, callback);
                return;
            }
        }
    }
}
