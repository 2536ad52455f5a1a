/*
 * Context element keyed by a ContextKey, plus one static shared ArrayPool.
 */
package unnamed;

public final class ArrayPoolHolder extends AbstractContextElement {
    public static final ArrayPool DEFAULT_POOL = new ArrayPool(24);

    public ArrayPoolHolder(ContextKey key) {
        super(key);
    }
}
