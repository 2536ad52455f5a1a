package unnamed;

import java.util.AbstractList;

/**
 * Base of the read-only lists: subclasses give getSize and get; every mutator throws.
 */
public abstract class ImmutableList extends AbstractList {
    protected ImmutableList(int modCount) {
        this.modCount = modCount;
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
