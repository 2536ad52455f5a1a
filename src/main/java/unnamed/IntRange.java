/*
 * An inclusive pair of bounds whose equality and hash treat all empty ranges as one value.
 */
package unnamed;

/**
 * The closed int range first..last. An empty range (last < first) equals every other empty range.
 */
public final class IntRange {
    public final int first;
    public final int last;

    public IntRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public boolean isEmpty() {
        return first > last;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        IntRange range = (IntRange) other;
        return (isEmpty() && range.isEmpty()) || (first == range.first && last == range.last);
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, matching equals: 3..1 and 5..2 are equal and share that
        // hash.
        return isEmpty() ? -1 : first * 31 + last;
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}
