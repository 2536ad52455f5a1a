package unnamed;

/**
 * The function type of arity 15, listed by ClassReference.
 */
public interface Callback15 extends Callback2 {
}
