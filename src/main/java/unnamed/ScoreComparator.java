/*
 * Orders two objects by the number that the wrapped `CombiningFunction` returns for them. Both
 * `kind` branches do the same thing, so `kind` does not change the ordering.
 */
package unnamed;

import java.util.Comparator;

public final class ScoreComparator implements Comparator {
    public final BiCallback delegate;
    public final int kind;

    public ScoreComparator(BiCallback biCallback, int kind) {
        this.kind = kind;
        this.delegate = biCallback;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            default:
                // `intValue` truncates, so a non-integer result such as 0.7 becomes 0 and the two
                // objects compare as equal.
                return ((Number) ((CombiningFunction) this.delegate).apply(first, second)).intValue();
            case 1:
                return ((Number) ((CombiningFunction) this.delegate).apply(first, second)).intValue();
        }
    }
}
