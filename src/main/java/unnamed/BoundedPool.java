package unnamed;

import java.util.ArrayDeque;

/**
 * Keeps up to capacity recycled instances for reuse. borrow hands out a kept instance, prepared
 * for reuse, or allocates a new one; recycle checks an instance and keeps it while there is room.
 */
public abstract class BoundedPool implements ObjectPool {
    public final int capacity;
    public final ArrayDeque<Object> instances = new ArrayDeque<>();

    public BoundedPool(int capacity) {
        if (capacity <= 0) {
            RequestHandler2.failIllegalArgument("capacity should be positive but it is " + capacity);
        }
        this.capacity = capacity;
    }

    public abstract Object allocate();

    /** Fails when instance does not belong to this pool. */
    public void verify(Object instance) {
    }

    /** Resets a kept instance before it is handed out again. */
    public Object prepare(Object instance) {
        return instance;
    }

    @Override
    public final Object borrow() {
        Object instance;
        synchronized (this.instances) {
            instance = this.instances.pollFirst();
        }
        return instance != null ? prepare(instance) : allocate();
    }

    @Override
    public final void recycle(Object instance) {
        verify(instance);
        synchronized (this.instances) {
            if (this.instances.size() < this.capacity) {
                this.instances.addFirst(instance);
            }
        }
    }
}
