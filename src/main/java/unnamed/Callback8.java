package unnamed;

/**
 * The function type of arity 8, listed by ClassReference.
 */
public interface Callback8 extends Callback2 {
}
