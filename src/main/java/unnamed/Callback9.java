package unnamed;

/**
 * The function type of arity 9, listed by ClassReference.
 */
public interface Callback9 extends Callback2 {
}
