/*
 * Base for continuations that carry a fixed index, exposed through Indexed.
 */
package unnamed;

public abstract class IndexedContinuation extends AbstractChildJob implements Indexed {
    public final int index;

    public IndexedContinuation(int index, Connector connector) {
        super(connector);
        this.index = index;
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    public final String toString() {
        // With no completion attached, ContinuationNames.describe names this object instead of the
        // inherited toString.
        return this.completion == null ? ContinuationNames.describe(this) : super.toString();
    }
}
