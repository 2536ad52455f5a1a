/*
 * Immutable value holding one entitlement's name, plan, token and two long timestamps, with the
 * given flag's text kept as label.
 */
package unnamed;

public final class Entitlement {
    public final String name;
    public final String label;
    public final LanguageInfo plan;
    public final long createdAt;
    public final String token;
    public final long expiresAt;

    public Entitlement(String name, NamedFlag nullable, LanguageInfo plan, long createdAt, String token, long expiresAt) {
        this.name = name;
        // A null flag gives an empty label instead of failing.
        this.label = nullable == null ? "" : nullable.text;
        this.plan = plan;
        this.createdAt = createdAt;
        this.token = token;
        this.expiresAt = expiresAt;
    }
}
