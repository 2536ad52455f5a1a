package unnamed;

/**
 * Context element added when a yield dispatches although the dispatcher reported that no dispatch
 * was needed, so the dispatcher can tell a yield from an ordinary dispatch.
 */
public final class YieldMarker extends AbstractContextElement {
    public static final ContextKey KEY = new ContextKey() {
    };

    public YieldMarker(ContextKey key) {
        super(key);
    }
}
