package unnamed;

/**
 * The function type of arity 12, listed by ClassReference.
 */
public interface Callback12 extends Callback2 {
}
