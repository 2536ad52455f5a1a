package unnamed;

import java.util.Comparator;

/**
 * Orders values by their natural order (SubtitleSplitter sorts its break positions ascending
 * with kind 1).
 */
public final class StringOrderComparator implements Comparator<Object> {
    public final int kind;

    public StringOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }
}
