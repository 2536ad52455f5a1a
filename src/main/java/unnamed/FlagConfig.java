/*
 * Concrete FlagBase that passes its three constructor arguments unchanged to the superclass.
 */
package unnamed;

public final class FlagConfig extends FlagBase {

  public FlagConfig(boolean immediate, boolean debuggerName, int token) {
    super(immediate, debuggerName, token);
  }
}
