package unnamed;

/**
 * The function type of arity 4, listed by ClassReference.
 */
public interface Callback4 extends Callback2 {
}
