package unnamed;

/**
 * The one platform instance, which the startup initializer in FrameBuffers hands the application
 * context.
 */
public final class PlatformHolder {
    public static final PlatformContext current = new PlatformContext();

    private PlatformHolder() {
    }
}
