package unnamed;

/** Frame counters of the camera stream push: frames sent, frames dropped, and the last frame time (-1 before any). */
public final class StreamProgress {
    public long sentFrames;
    public long droppedFrames;
    public long lastFrameAt = -1L;
}
