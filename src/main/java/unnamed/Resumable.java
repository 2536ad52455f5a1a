package unnamed;

/**
 * A continuation that is also a stack frame: getParent is the frame of its caller, or null at the
 * top of the chain.
 */
public interface Resumable extends Connector {
    Resumable getParent();
}
