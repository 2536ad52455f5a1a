package unnamed;

/**
 * The function type of arity 21, listed by ClassReference.
 */
public interface Callback21 extends Callback2 {
}
