package unnamed;

/**
 * A single-method mapping from one object to another, also usable as a Callback2.
 */
public interface Transformer extends Callback2 {
  Object apply(Object input);
}
