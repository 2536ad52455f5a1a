package unnamed;

/**
 * The runner that the HTTP client's background tasks, such as host lookups and connects, are filed
 * under. One runner is shared; each newQueue runs its tasks one at a time on its own thread.
 */
public final class Owner {
    public static final Owner SHARED = new Owner();

    public final BitmapHolder holder = new BitmapHolder();

    public final TaskQueue newQueue() {
        return new TaskQueue();
    }
}
