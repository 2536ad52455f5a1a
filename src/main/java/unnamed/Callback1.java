package unnamed;

/**
 * The function type of arity 1, listed by ClassReference.
 */
public interface Callback1 extends Callback2 {
}
