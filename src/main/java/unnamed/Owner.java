package unnamed;

/**
 * The runner that the HTTP client's background tasks, such as host lookups, are filed under. One
 * runner is shared.
 */
public final class Owner {
    public static final Owner SHARED = new Owner();
}
