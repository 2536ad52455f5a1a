/*
 * Six stream kinds: protocol control, two connection-level kinds, a per-stream kind, video and
 * audio.
 */
package unnamed;

public enum StreamType {
    PROTOCOL_CONTROL,
    OVER_CONNECTION,
    OVER_CONNECTION2,
    OVER_STREAM,
    VIDEO,
    AUDIO
}
