package unnamed;

/**
 * Lends out reusable instances and takes them back.
 */
public interface ObjectPool {
    Object borrow();

    void recycle(Object instance);
}
