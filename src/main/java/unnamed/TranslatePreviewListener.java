package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * "Translate and preview reply": queues a preview of the typed reply for the comment (translation
 * plus the local safety and market-rule review, nothing is sent), then, as the request's callback,
 * shows the preview in a dialog whose send button is a PreviewConfirmListener. The market rules
 * are read from the account's knowledge store when the preview is asked for; when they cannot be
 * read the preview runs without them and the send stays blocked.
 */
public final class TranslatePreviewListener implements View.OnClickListener, ServiceResultCallback {
    public final LiveCommentPanel panel;
    public final EditText replyInput;
    public final JSONObject[] adoptedReply;
    public final Button button;
    public final Spinner languageSpinner;
    public final Spinner marketSpinner;
    public final String commentId;
    // Set on the callback instance only: the panel state when the preview was asked for.
    public final long version;
    public final String accountKey;
    public final boolean rulesLoaded;
    public final JSONObject approvedProduct;

    public TranslatePreviewListener(LiveCommentPanel panel, EditText replyInput, JSONObject[] adoptedReply, Button button,
                                    Spinner languageSpinner, Spinner marketSpinner, String commentId) {
        this(panel, replyInput, adoptedReply, button, languageSpinner, marketSpinner, commentId, 0L, null, false, null);
    }

    public TranslatePreviewListener(LiveCommentPanel panel, EditText replyInput, JSONObject[] adoptedReply, Button button,
                                    Spinner languageSpinner, Spinner marketSpinner, String commentId, long version,
                                    String accountKey, boolean rulesLoaded, JSONObject approvedProduct) {
        this.panel = panel;
        this.replyInput = replyInput;
        this.adoptedReply = adoptedReply;
        this.button = button;
        this.languageSpinner = languageSpinner;
        this.marketSpinner = marketSpinner;
        this.commentId = commentId;
        this.version = version;
        this.accountKey = accountKey;
        this.rulesLoaded = rulesLoaded;
        this.approvedProduct = approvedProduct;
    }

    @Override
    public void onClick(View view) {
        String language = TranslationChatClient.languageCodes[languageSpinner.getSelectedItemPosition()];
        String market = LiveCommentPanel.MARKETS[marketSpinner.getSelectedItemPosition()];
        // The rules count as loaded once the account's rules document could be read (a never
        // saved one reads as empty); a failed read leaves them out and blocks the send.
        JSONObject rules;
        try {
            rules = panel.session.store.loadKnowledge(panel.session.account.getString("account_id"), "rules");
        } catch (Exception e) {
            rules = null;
        }
        boolean loaded = rules != null;
        JSONObject comment = panel.findCommentById(commentId);
        String viewer = comment == null ? null : comment.optString("viewer", null);
        // An adopted approved reply ties the preview to the product it came from.
        JSONObject product = adoptedReply[0] == null ? null : panel.findApprovedProduct();
        button.setEnabled(false);
        TranslatePreviewListener callback = new TranslatePreviewListener(panel, replyInput, adoptedReply, button,
                languageSpinner, marketSpinner, commentId, panel.version, panel.accountKey, loaded, product);
        panel.session.queueRequest("preview:" + commentId, callback, new PreviewRequest(commentId, viewer,
                replyInput.getText().toString(), language, rules, market));
    }

    @Override
    public void onResult(String message, JSONObject result, boolean success) {
        if (!panel.isCurrentVersion(version, accountKey)) {
            return;
        }
        button.setEnabled(true);
        if (!success || result == null) {
            panel.showToast(message);
            return;
        }
        LinearLayout column = panel.createColumn();
        panel.addTextView(column, "原文：" + result.optString("sourceText"), 18);
        panel.addTextView(column, "译文：" + result.optString("translatedText"), 18);
        if (result.optBoolean("safetyReviewRequired")) {
            panel.addTextView(column, "含价格、承诺、退款、联系方式等内容，需人工复核。", 16);
        }
        CheckBox checked = new CheckBox(panel.activity);
        checked.setText("我已核对原文与译文");
        column.addView(checked);
        CheckBox confirmed = new CheckBox(panel.activity);
        confirmed.setText("我已人工复核，确认发送到公屏");
        column.addView(confirmed);
        AlertDialog dialog = new AlertDialog.Builder(panel.activity).setTitle("回复预览").setView(column)
                .setPositiveButton("发送", null).setNegativeButton("取消", null).show();
        // Set after show so a click runs the checks without closing the dialog first.
        dialog.getButton(-1).setOnClickListener(new PreviewConfirmListener(version, panel, dialog, checked, confirmed,
                accountKey, approvedProduct, result, rulesLoaded));
    }
}
