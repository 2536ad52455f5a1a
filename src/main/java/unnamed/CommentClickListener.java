/*
 * Shows the saved fixed answers in a confirmation dialog and hands the enable button to the
 * confirm step. A kind-0 instance builds the dialog in run. A second, kind-1 instance carries that
 * dialog, its checkbox and the version and account captured at the start, and becomes the dialog's
 * show listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

/**
 * Kind 0: shows the stored fixed answers for review before auto-reply is enabled for this live
 * session. The enable button is wired once the dialog is shown (kind 1, as its show listener) to
 * AutoReplyConfirmClickListener, which checks the tick, the page version and that the answers shown are
 * still the stored ones.
 */
public final class CommentClickListener implements Runnable, DialogInterface.OnShowListener {
    public final LiveCommentPanel panel;
    public final JSONObject replies;
    public final int kind;
    public final long version;
    public final String accountKey;
    public final AlertDialog dialog;
    public final CheckBox check;

    public CommentClickListener(LiveCommentPanel panel, JSONObject replies, int kind) {
        // Captures the panel's version and account key now, so the confirm step can compare them
        // with the panel's values when the button is pressed.
        this(panel, replies, kind, panel.version, panel.accountKey, null, null);
    }

    public CommentClickListener(LiveCommentPanel panel, JSONObject replies, int kind, long version, String accountKey,
            AlertDialog dialog, CheckBox check) {
        this.panel = panel;
        this.replies = replies;
        this.kind = kind;
        this.version = version;
        this.accountKey = accountKey;
        this.dialog = dialog;
        this.check = check;
    }

    @Override
    public final void run() {
        LiveCommentPanel panel = this.panel;
        panel.checkAccountChanged();
        JSONObject answers = replies.optJSONObject("answers");
        LinearLayout content = panel.createColumn();
        content.setPadding(panel.dp(20), panel.dp(8), panel.dp(20), panel.dp(8));
        CategoryRule[] categories = QuestionClassifier.categories;
        // Reads only the first 13 category rules. A category whose answer is missing or empty is
        // left out. When there is no answers object, no answers are listed but the checkbox still
        // appears.
        for (int index = 0; index < 13; index++) {
            CategoryRule category = categories[index];
            String answer = answers == null ? "" : answers.optString(category.id);
            if (!answer.isEmpty()) {
                panel.addTextView(content, category.label + "\n" + answer, 17);
            }
        }
        // Starts unticked, so the user must tick it before enabling.
        CheckBox check = panel.addCheckBox(content, "我已逐条核对以上话术，同意本场自动翻译并发送", false);
        ScrollView scroll = new ScrollView(panel.activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(panel.activity).setTitle("启用本场自动回复").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("启用", null).create();
        // Waits for the show listener because getButton only returns the buttons once the dialog
        // is shown.
        dialog.setOnShowListener(new CommentClickListener(panel, replies, 1, version, accountKey, dialog, check));
        dialog.show();
    }

    @Override
    public final void onShow(DialogInterface shown) {
        // Replaces the button's default handler, which would close the dialog on any click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new AutoReplyConfirmClickListener(version, panel, dialog, check, accountKey, replies));
    }
}
