package unnamed;

import java.util.ArrayList;

/**
 * A question (or question category) that viewers asked at least three times in the recent window:
 * its group key, the category and question text it was grouped by, how often it came, the time of
 * the latest one and the most recent samples ({sourceMessageId, text, receivedAt}). question is
 * the line shown for it: the question text, or the category when the group has none.
 */
public final class RepeatedQuestion {
    public final String key;
    public final String category;
    public final String question;
    public final int count;
    public final long latestAt;
    public final ArrayList samples;

    public RepeatedQuestion(String key, String category, String questionText, int count, long latestAt, ArrayList samples) {
        this.key = key;
        this.category = category;
        this.question = questionText == null || questionText.isEmpty() ? category : questionText;
        this.count = count;
        this.latestAt = latestAt;
        this.samples = samples;
    }
}
