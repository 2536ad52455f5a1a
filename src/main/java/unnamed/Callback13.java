package unnamed;

/**
 * The function type of arity 13, listed by ClassReference.
 */
public interface Callback13 extends Callback2 {
}
