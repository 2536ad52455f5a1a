package unnamed;

/**
 * The type of the local that DispatcherWriteContinuation keeps in its state slot across a suspension. No code in the tree
 * stores one, so it has no members.
 */
public final class WriteState {
}
