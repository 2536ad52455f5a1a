/*
 * Marker interface that joins MessageSource and SessionProvider into one type, with no members of
 * its own.
 */
package unnamed;

public interface CombinedHandler extends MessageSource, SessionProvider {
}
