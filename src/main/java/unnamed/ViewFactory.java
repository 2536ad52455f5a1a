/*
 * Single-method factory whose create call returns a StatusSource.
 */
package unnamed;

public interface ViewFactory {
    StatusSource create();
}
