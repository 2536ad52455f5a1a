package unnamed;

/**
 * The function type of arity 0, listed by ClassReference.
 */
public interface Callback0 extends Callback2 {
}
