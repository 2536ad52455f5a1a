package unnamed;

import java.util.regex.Pattern;

/**
 * A sales-talk result object, by constructor: a risk rule of SalesTermGuard (kind, label, level,
 * description and its compiled patterns), or a reply recommendation (kind "approved-source" or
 * "no-approved-source", the answer, the source id, the advice and the market tone as basis).
 * Imported product documents carry source, rows and settings; a text result carries value.
 */
public final class Recommendation {
    public final Object kind;
    public Object label;
    public Object level;
    public Object description;
    public Object patterns;
    public Object answer;
    public Object sourceId;
    public Object advice;
    public Object basis;
    public Object source;
    public Object rows;
    public Object settings;
    public Object value;

    /** A risk rule; every pattern ignores case and treats \b as an ASCII word boundary. */
    public Recommendation(String kind, String label, String level, String description, String[] patterns) {
        this.kind = kind;
        this.label = label;
        this.level = level;
        this.description = description;
        Pattern[] compiled = new Pattern[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            compiled[i] = ComplianceAnalyzer.compileWordPattern(patterns[i]);
        }
        this.patterns = compiled;
    }

    public Recommendation(String kind, String answer, String sourceId, String advice, FrameBuffers market) {
        this.kind = kind;
        this.answer = answer;
        this.sourceId = sourceId;
        this.advice = advice;
        this.basis = market;
    }

    /** A product document read on this device: its products, source rows and source facts. */
    public Recommendation(org.json.JSONObject source, org.json.JSONArray rows, org.json.JSONObject settings) {
        this.kind = "product-document";
        this.source = source;
        this.rows = rows;
        this.settings = settings;
    }
}
