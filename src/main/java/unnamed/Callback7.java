package unnamed;

/**
 * The function type of arity 7, listed by ClassReference.
 */
public interface Callback7 extends Callback2 {
}
