package unnamed;

/**
 * How a viewer question is answered: the category, the reply text, whether a person must handle it
 * instead, and which rule decided (conservative-category, sensitive-rule or matched-answer).
 */
public final class ClassificationDecision {
    public final String categoryId;
    public final String categoryLabel;
    public final String reply;
    public final boolean manual;
    public final String reason;

    public ClassificationDecision(String categoryId, String categoryLabel, String reply, boolean manual, String reason) {
        this.categoryId = categoryId;
        this.categoryLabel = categoryLabel;
        this.reply = reply;
        this.manual = manual;
        this.reason = reason;
    }
}
