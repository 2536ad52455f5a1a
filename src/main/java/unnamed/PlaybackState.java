package unnamed;

/**
 * The type of the local that SuspendContinuation5 keeps in its voiceState slot across a suspension. No code in the tree
 * stores one, so it has no members.
 */
public final class PlaybackState {
}
