package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The category of a viewer question: status is "matched", "ambiguous" or "unclassified"; a match
 * names the category and its keyword score. candidates lists every category that matched,
 * best first.
 */
public final class QuestionResult {
    public String status = "unclassified";
    public String categoryId = "";
    public String categoryLabel = "";
    public int score;
    public final List<Map> candidates = new ArrayList<>();
}
