package unnamed;

/**
 * The function type of arity 18, listed by ClassReference.
 */
public interface Callback18 extends Callback2 {
}
