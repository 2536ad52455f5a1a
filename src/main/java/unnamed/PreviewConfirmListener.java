/*
 * Handles the confirm button of a preview dialog and sends the preview once the checks pass. A
 * stale or changed preview closes the dialog. Unloaded rules or unticked boxes keep the dialog
 * open and show a toast. When everything passes, the button is disabled and a send request is
 * queued on the session with a result callback. The fields capture the request id, preview ids and
 * preview JSON as they were when the dialog opened, so each click is judged against that moment.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class PreviewConfirmListener implements View.OnClickListener {

    public final long requestId;
    public final LiveCommentPanel controller;
    public final AlertDialog dialog;
    public final CheckBox firstCheckBox;
    public final CheckBox confirmCheckBox;
    public final String previewId;
    public final JSONObject originalPreview;
    public final JSONObject preview;
    public final boolean rulesLoaded;

    public PreviewConfirmListener(long requestId, LiveCommentPanel controller, AlertDialog dialog, CheckBox firstCheckBox,
     CheckBox confirmCheckBox, String previewId, JSONObject originalPreview, JSONObject preview, boolean rulesLoaded) {
        this.controller = controller;
        this.requestId = requestId;
        this.previewId = previewId;
        this.dialog = dialog;
        this.originalPreview = originalPreview;
        this.rulesLoaded = rulesLoaded;
        this.firstCheckBox = firstCheckBox;
        this.confirmCheckBox = confirmCheckBox;
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        LiveCommentPanel controller = this.controller;
        long requestId = this.requestId;
        String previewId = this.previewId;
        AlertDialog dialog = this.dialog;
        // If a newer request or preview has taken over, this dialog closes without a message.
        if (!controller.isCurrentVersion(requestId, previewId)) {
            dialog.dismiss();
        } else {
            JSONObject originalPreview = this.originalPreview;
            // This check runs only when an original preview was captured; a null original skips
            // it.
            if (originalPreview != null && !controller.isSameApprovedItem(originalPreview)) {
                dialog.dismiss();
                controller.showToast("\u5546\u54c1\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u9884\u89c8\u3002");
            } else {
                // The rules check comes before the checkbox check, so the rules message wins when
                // both fail.
                if (!rulesLoaded) {
                    controller.showToast("\u5e02\u573a\u89c4\u5219\u8bfb\u53d6\u672a\u5b8c\u6210\uff0c\u8bf7\u5148\u6838\u5bf9\u5546\u54c1\u4e0e\u77e5\u8bc6\u9875\u7684\u89c4\u5219\u914d\u7f6e\u3002");
                } else if (!firstCheckBox.isChecked() || !confirmCheckBox.isChecked()) {
                    controller.showToast("\u8bf7\u6838\u5bf9\u5e76\u52fe\u9009\u786e\u8ba4");
                } else {
                    // -1 is AlertDialog.BUTTON_POSITIVE. Disabling it stops a second send while
                    // this one is queued, and the dialog itself stays open.
                    dialog.getButton(-1).setEnabled(false);
                    SessionService session = controller.session;
                    // The id read from the preview JSON, not the captured previewId, names the
                    // queued request and goes into the query call.
                    String previewIdValue = preview.optString("previewId");
                    // This is always true here, because this branch is reached only when the box
                    // is ticked.
                    boolean confirmed = confirmCheckBox.isChecked();
                    SendResultCallback callback = new SendResultCallback(
						controller, requestId, previewId, dialog, 0);
                    // Null check on the session before queueing.
                    session.getClass();
                    session.queueRequest("send:" + previewIdValue, new ReconcilingResultCallback(
						session, callback, 2), new JsonQueryCall(previewIdValue, confirmed));
                }
            }
        }
    }    
}
