package unnamed;

/** Where a response's trailers come from; EMPTY stands for a response that has none. */
public final class TrailerSource {
    public static final TrailerSource EMPTY = new TrailerSource();
}
