package unnamed;

/**
 * The function type of arity 5, listed by ClassReference.
 */
public interface Callback5 extends Callback2 {
}
