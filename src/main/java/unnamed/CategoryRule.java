package unnamed;

/**
 * One question category: its id, its label and the keywords that match it.
 */
public final class CategoryRule {
    public final String id;
    public final String label;
    public final String[] keywords;
    public final int level;

    public CategoryRule(String id, String label, String[] keywords, int level) {
        this.id = id;
        this.label = label;
        this.keywords = keywords;
        this.level = level;
    }
}
