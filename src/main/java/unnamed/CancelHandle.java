package unnamed;

/**
 * The parent's handle on a child job. tryHandle is told of the child's failure and returns true
 * when the parent takes charge of it.
 */
public interface CancelHandle extends Cancellable {
    boolean tryHandle(Throwable cause);
}
