package unnamed;

/**
 * The function type of arity 22, listed by ClassReference.
 */
public interface Callback22 extends Callback2 {
}
