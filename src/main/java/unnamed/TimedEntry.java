/*
 * Immutable record pairing a text with a timestamp and a flag that marks it final.
 */
package unnamed;

public final class TimedEntry {
  public final boolean isFinal;
  public final long timestamp;
  public final String text;

  public TimedEntry(long at, String value, boolean done) {
    this.timestamp = at;
    this.isFinal = done;
    this.text = value;
  }
}
