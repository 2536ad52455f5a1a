/*
 * Mutable holder for a label, a value and an enabled flag.
 */
package unnamed;

public final class QuoteDetails {
    public String label;

    public String value;

    public boolean enabled;
}
