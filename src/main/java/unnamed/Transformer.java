package unnamed;

/**
 * A single-method mapping from one object to another, also usable as a FunctionMarker.
 */
public interface Transformer extends FunctionMarker {
  Object apply(Object input);
}
