package unnamed;

/**
 * The function type of arity 17, listed by ClassReference.
 */
public interface Callback17 extends Callback2 {
}
