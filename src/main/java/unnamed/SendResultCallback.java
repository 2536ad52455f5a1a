/*
 * Handles the result of a request started from LiveCommentPanel, with kind choosing how. Kinds 0
 * and 1 close an AlertDialog, and any other kind re-enables a Button. Every branch first checks
 * isCurrentVersion(version, requestId), so a reply to an outdated request shows nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class SendResultCallback
        implements ServiceResultCallback {
    public final int kind;
    public final long version;
    public final LiveCommentPanel host;
    public final String requestId;
    public final KeyEvent.Callback target;

    public SendResultCallback(LiveCommentPanel host, long version, String requestId, KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.host = host;
        this.version = version;
        this.requestId = requestId;
        this.target = target;
    }

    @Override
    public void onResult(String message, JSONObject result, boolean success) {
        int kind = this.kind;
        KeyEvent.Callback callback = this.target;
        String requestId = this.requestId;
        long version = this.version;
        LiveCommentPanel liveCommentPanel = this.host;
        switch (kind) {
            case 0: {
                // Kind 0 dismisses the dialog in both outcomes, so a stale reply still closes it
                // but shows no toast.
                AlertDialog alertDialog = (AlertDialog)callback;
                if (!liveCommentPanel.isCurrentVersion(version, requestId)) {
                    alertDialog.dismiss();
                    return;
                }
                alertDialog.dismiss();
                // The fixed confirmation toast needs success, a non-null result and its delivered
                // flag. Otherwise the server message is shown, or a fixed fallback text when that
                // message is null or empty.
                if (success && result != null && result.optBoolean("delivered")) {
                    liveCommentPanel.showToast("平台已确认公屏送达");
                } else {
                    liveCommentPanel.showToast(message == null || message.isEmpty() ? "未确认送达，请重新生成预览后处理" : message);
                }
                return;
            }
            case 1: {
                AlertDialog alertDialog = (AlertDialog)callback;
                if (!liveCommentPanel.isCurrentVersion(version, requestId)) {
                    return;
                }
                alertDialog.dismiss();
                liveCommentPanel.showToast(message);
                // For a current reply the dialog closes, the message is shown and the public page
                // is rebuilt.
                liveCommentPanel.buildPublicPage();
                return;
            }
            default: {
                // Any kind other than 0 or 1 expects target to be a Button; otherwise the cast
                // throws ClassCastException.
                View view = (Button)callback;
                if (!liveCommentPanel.isCurrentVersion(version, requestId)) {
                    return;
                }
                // The button is re-enabled only for a current reply; a stale reply leaves it as it
                // is.
                view.setEnabled(true);
                if (!success) {
                    liveCommentPanel.showToast(message);
                    return;
                }
                // On success, a dialog summarises the quotaAvailable and sendingTier flags from
                // result, each shown as one of two fixed texts, plus a fixed line about delivery.
                new AlertDialog.Builder(liveCommentPanel.activity).setTitle("授权与额度").setMessage("API 额度：" + (result.optBoolean("quotaAvailable") ? "可用" : "不可用") + "\n发送套餐：" + (result.optBoolean("sendingTier") ? "符合要求" : "不支持或待确认") + "\n真实公屏送达：尚未验证").setPositiveButton((CharSequence)"知道了", null).show();
            }
        }
    }
}
