package unnamed;

import java.util.List;

/**
 * One risk rule that matched: its code, label, severity, advice message and the matched phrases.
 */
public final class KeywordHit {
    public final String code;
    public final String label;
    public final String severity;
    public final String message;
    public final List<String> matches;

    public KeywordHit(String code, String label, String severity, String message, List<String> matches) {
        this.code = code;
        this.label = label;
        this.severity = severity;
        this.message = message;
        this.matches = matches;
    }
}
