package unnamed;

/**
 * The function type of arity 16, listed by ClassReference.
 */
public interface Callback16 extends Callback2 {
}
