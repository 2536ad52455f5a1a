package unnamed;

/**
 * A source of session messages; CombinedHandler joins it with SessionProvider.
 */
public interface MessageSource {
}
