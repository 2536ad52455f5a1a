/*
 * Mutable holder for an enabled flag, a seconds count and a deadline.
 */
package unnamed;

public final class RetryState {
    public boolean enabled;

    public int lingerSeconds;

    public long deadline;
}
