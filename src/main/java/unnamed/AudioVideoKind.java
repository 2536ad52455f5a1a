/*
 * Two-value enum that marks whether something is audio or video.
 */
package unnamed;

public enum AudioVideoKind {
    AUDIO,
    VIDEO;
}
