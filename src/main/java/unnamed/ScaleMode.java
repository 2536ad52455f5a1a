package unnamed;

/**
 * Enumerates how content is scaled; the constants carry no data.
 */
public enum ScaleMode {
    Adjust,
    Fill,
    NONE
}
