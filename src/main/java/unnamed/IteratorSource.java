package unnamed;

import java.util.Iterator;

/**
 * A sequence over values: kind 0 takes values as an Iterable, any other kind as an Iterator, which
 * can then be walked only once.
 */
public final class IteratorSource implements ItemSource {
    public final int kind;
    public final Object values;

    public IteratorSource(int kind, Object values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public final Iterator iterator() {
        if (this.kind == 0) {
            return ((Iterable) this.values).iterator();
        }
        return (Iterator) this.values;
    }
}
