package unnamed;

/**
 * A pass change queued for the GL thread: type is the FrameRenderer.addPass operation (1-based)
 * and payload the pass it applies to.
 */
public final class RenderCommand {
    public int type;
    public RenderPass payload;
}
