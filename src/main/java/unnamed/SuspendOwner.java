package unnamed;

/**
 * Owner of a suspending function over two arguments. resumeFrame runs on from the state saved in
 * continuation; a suspended call is re-entered with null arguments.
 */
public interface SuspendOwner {
    Object resumeFrame(Object first, Object second, AbstractChildJob continuation);
}
