/*
 * Iterates boxed ints from first to last by step, where last itself is the final value produced.
 * For example, first 1, last 7 and step 3 give 1, 4, 7.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int current;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean z = true;
        // A range is empty when the step is ascending and first is above last, or the step is zero
        // or negative and first is below last. Then hasMore is false and current starts at last,
        // so next throws at once.
        if (step <= 0 ? first < last : first > last) {
            z = false;
        }
        this.hasMore = z;
        this.current = !z ? last : first;
    }

    @Override 
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override 
    public final Object next() {
        int i = this.current;
        if (i == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
            return Integer.valueOf(i);
        }
        this.current = this.step + i;
        return Integer.valueOf(i);
    }

    @Override 
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
