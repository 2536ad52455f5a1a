/*
 * An abstract CoroutineDispatcher subclass that adds only the constant STATE_DEFAULT, which is 0.
 */
package unnamed;

public abstract class StateConstants extends CoroutineDispatcher {
    public static final int STATE_DEFAULT = 0;
}
