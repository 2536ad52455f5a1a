package unnamed;

/**
 * The function type of arity 19, listed by ClassReference.
 */
public interface Callback19 extends Callback2 {
}
