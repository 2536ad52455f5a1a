package unnamed;

/**
 * The function type of arity 11, listed by ClassReference.
 */
public interface Callback11 extends Callback2 {
}
