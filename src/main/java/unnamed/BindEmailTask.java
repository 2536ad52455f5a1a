package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Adopts an approved product answer as the Chinese reply to a viewer: once the reviewer has ticked
 * the confirmation, the answer goes into the reply field and the product source it came from into
 * the panel's adopted slot (ConnectTask mode 0). Nothing is translated or sent here.
 */
public final class BindEmailTask implements Runnable {
    public final LiveCommentPanel panel;
    public final long version;
    public final String accountKey;
    public final JSONObject source;
    public final CheckBox confirmBox;
    public final EditText replyInput;
    public final Recommendation recommendation;
    public final Choice adopted;

    public BindEmailTask(LiveCommentPanel panel, long version, String accountKey, JSONObject source, CheckBox confirmBox,
            EditText replyInput, Recommendation recommendation, Choice adopted) {
        this.panel = panel;
        this.version = version;
        this.accountKey = accountKey;
        this.source = source;
        this.confirmBox = confirmBox;
        this.replyInput = replyInput;
        this.recommendation = recommendation;
        this.adopted = adopted;
    }

    @Override
    public final void run() {
        if (!confirmBox.isChecked()) {
            panel.showToast("请先确认商品与话术依据");
            return;
        }
        // ConnectTask 0 applies the text only while the panel, account and approved product
        // version are still the ones the answer was drawn from.
        recommendation.value = recommendation.answer;
        new ConnectTask(panel, version, accountKey, source, replyInput, recommendation, adopted, 0).run();
    }
}
