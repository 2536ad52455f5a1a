/*
 * Contract for a callback that takes two objects and returns one result.
 */
package unnamed;

public interface BiCallback extends FunctionMarker {

    Object apply(Object id0, Object t);
}
