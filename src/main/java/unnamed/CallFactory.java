/*
 * Maps a Request to an HttpResponse through one method that implementers supply.
 */
package unnamed;

public interface CallFactory {
   HttpResponse newCall(Request request);
}
