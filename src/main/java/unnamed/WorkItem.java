package unnamed;

/**
 * The type of the local that CertificatesAndKeysContinuation keeps in its type slot across a suspension. No code in the tree
 * stores one, so it has no members.
 */
public final class WorkItem {
}
