package unnamed;

/**
 * Kind of media a track carries: only video or audio.
 */
public enum MediaType {
    VIDEO,
    AUDIO;

}
