/*
 * Joins Callback and OptionSelector in one abstract type, adding nothing.
 */
package unnamed;

public abstract class BaseListener extends Callback implements OptionSelector {
}
