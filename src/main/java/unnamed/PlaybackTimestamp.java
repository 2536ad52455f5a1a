/*
 * A TimerHeap entry that also carries a timestamp.
 */
package unnamed;

public final class PlaybackTimestamp extends TimerHeap {
    public long timestamp;
}
