/*
 * Two shared OptionSelector instances, first and second, with no state.
 */
package unnamed;

public final class OptionPair implements OptionSelector {

    public static final OptionPair first  = new OptionPair();
    public static final OptionPair second = new OptionPair();
}
