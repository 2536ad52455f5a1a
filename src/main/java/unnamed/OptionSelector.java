package unnamed;

/**
 * A state a DNS lookup task can be in: one of the OptionPair markers or a waiting listener.
 */
public interface OptionSelector {
}
