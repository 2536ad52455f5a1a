package unnamed;

/**
 * The function type of arity 10, listed by ClassReference.
 */
public interface Callback10 extends Callback2 {
}
