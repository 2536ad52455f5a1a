package unnamed;

/**
 * The function type of arity 3, listed by ClassReference.
 */
public interface Callback3 extends Callback2 {
}
