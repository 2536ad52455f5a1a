package unnamed;

/**
 * One number, unit or rate found in a text span [start, end). kind names the pattern that found
 * it; flagged marks a value read from a word or numeral rather than from digits.
 */
public final class NumericMatch {
    public final String value;
    public final String unit;
    public final String kind;
    public final int start;
    public final int end;
    public final boolean flagged;

    public NumericMatch(String value, String unit, String kind, int start, int end, boolean flagged) {
        this.value = value;
        this.unit = unit;
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.flagged = flagged;
    }
}
