package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the reply page for one comment from the public-chat list; the comment is its own only
 * sample, as a repeated question's samples are on the grouped path.
 */
public final class CommentAction implements Runnable {
    public final LiveCommentPanel panel;
    public final JSONObject comment;
    public final int kind;

    public CommentAction(LiveCommentPanel panel, JSONObject comment, int kind) {
        this.panel = panel;
        this.comment = comment;
        this.kind = kind;
    }

    @Override
    public void run() {
        panel.showReplyPage(comment.optString("text"), new JSONArray().put(comment), comment);
    }
}
