package unnamed;

public final class RetryState extends ResultHelper {
    /**
     * Plain mutable fields with no synchronization.
     */
    public boolean enabled;

    public int lingerSeconds;

    public long deadline;
}
