package unnamed;

/**
 * The function type of arity 6, listed by ClassReference.
 */
public interface Callback6 extends Callback2 {
}
