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
        // The page's first value is the question's category, as the frequent-question path hands
        // it on (RepeatedQuestion.question): the classified label, else the comment's own text.
        String text = comment.optString("text");
        QuestionResult question = QuestionClassifier.classify(text);
        panel.showReplyPage("matched".equals(question.status) ? question.categoryLabel : text, new JSONArray().put(comment), comment);
    }
}
