/*
 * Three media filter choices: all, video only, or audio only.
 */
package unnamed;

public enum MediaKind {
    ALL, VIDEO, AUDIO
}
