package unnamed;

/**
 * The type of the local that SuspendStateMachine keeps in its stateHolder slot across a suspension. No code in the tree
 * stores one, so it has no members.
 */
public final class StateHolder {
}
