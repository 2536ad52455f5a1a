package unnamed;

/**
 * Where a render pass is drawn: PREVIEW passes only on the preview, OUTPUT passes only on the
 * stream, ALL passes on both.
 */
public enum PassType {
    ALL,
    PREVIEW,
    OUTPUT
}
