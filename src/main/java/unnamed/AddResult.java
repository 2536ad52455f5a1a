package unnamed;

/**
 * Whether DanmakuAggregator took a message in (false for a duplicate id).
 */
public final class AddResult {
    public final boolean allowed;

    public AddResult(boolean allowed) {
        this.allowed = allowed;
    }
}
