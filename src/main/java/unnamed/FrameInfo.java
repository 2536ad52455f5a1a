/*
 * Immutable record of one frame's offset, size, timestamp, key-frame flag and flags, with value
 * equality, hashing and a readable string.
 */
package unnamed;

public final class FrameInfo {
    public final int offset;
    public final int size;
    public final long timestamp;
    public final boolean isKeyFrame;
    public final int flags;
    public FrameInfo(int offset, int size, long timestamp, boolean isKeyFrame, int flags) {
        this.offset = offset;
        this.size = size;
        this.timestamp = timestamp;
        this.isKeyFrame = isKeyFrame;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FrameInfo)) {
            return false;
        }
        FrameInfo frameInfo = (FrameInfo) obj;
        // All five fields must match, so two frames that differ only in flags are unequal.
        return this.offset == frameInfo.offset &&
                this.size == frameInfo.size &&
                this.timestamp == frameInfo.timestamp &&
                this.isKeyFrame == frameInfo.isKeyFrame &&
                this.flags == frameInfo.flags;
    }

    @Override
    public final int hashCode() {
        // Folds the same five fields with multiplier 31 in order offset, size, timestamp,
        // isKeyFrame, flags, so equal frames hash equally. With all zeros and false: 0, 0, 0, then
        // 1237 (Boolean false) times 31 is 38347, plus flags 0 gives 38347.
        return Integer.hashCode(this.flags) + ((Boolean.hashCode(this.isKeyFrame) + ((Long.hashCode(this.timestamp) + ((Integer.hashCode(this.size) + (Integer.hashCode(this.offset) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Info(offset=" + this.offset + ", size=" + this.size + ", timestamp=" + this.timestamp + ", isKeyFrame=" + this.isKeyFrame + ", flags=" + this.flags + ')';
    }
}
