package unnamed;

/**
 * The function type of arity 20, listed by ClassReference.
 */
public interface Callback20 extends Callback2 {
}
