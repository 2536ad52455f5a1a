/*
 * Three orientation values: portrait, landscape, or none.
 */
package unnamed;

public enum Orientation {
    PORTRAIT, LANDSCAPE, NONE;
}
