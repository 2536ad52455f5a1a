package unnamed;

/**
 * The function type of arity 14, listed by ClassReference.
 */
public interface Callback14 extends Callback2 {
}
