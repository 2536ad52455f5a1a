package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * "Translate this comment" on the reply page: asks the service for the Chinese translation and
 * shows it in place, as long as the page and account are still the ones it was opened for.
 */
public final class TranslateCommentListener implements View.OnClickListener {
    public final LiveCommentPanel panel;
    public final Button button;
    public final String commentId;
    public final TextView translationView;

    public TranslateCommentListener(LiveCommentPanel panel, Button button, String commentId, TextView translationView) {
        this.panel = panel;
        this.button = button;
        this.commentId = commentId;
        this.translationView = translationView;
    }

    @Override
    public final void onClick(View view) {
        LiveCommentPanel panel = this.panel;
        long version = panel.version;
        String accountKey = panel.accountKey;
        button.setEnabled(false);
        panel.session.translateComment(commentId, (message, result, success) -> {
            if (!panel.isCurrentVersion(version, accountKey)) {
                return;
            }
            button.setEnabled(true);
            if (success && result != null) {
                translationView.setText(result.optString("text"));
            } else {
                panel.showToast(message);
            }
        });
    }
}
