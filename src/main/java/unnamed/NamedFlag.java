package unnamed;

/**
 * Holds a display text and an enabled flag.
 */
public final class NamedFlag {
  public final String text;
  public final boolean enabled;

  public NamedFlag(String label, String description, String text, boolean enabled, String value) {
    this.text = text;
    this.enabled = enabled;
  }
}
