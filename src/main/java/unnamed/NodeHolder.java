package unnamed;

/**
 * Holds a node together with a flag.
 */
public final class NodeHolder {
  public final Entitlement node;
  /**
   * Starts false; node never changes after construction.
   */
  public boolean dirty;

  public NodeHolder(Entitlement node) {
    this.node = node;
  }
}
