/*
 * Interface extending FunctionMarker that exposes one untyped result through getResult.
 */
package unnamed;

public interface ResultProvider extends FunctionMarker {
    Object getResult();
}
