package unnamed;

/** The shared default voice marker that Defaults hands out. */
public final class DefaultVoice {
    public static final DefaultVoice INSTANCE = new DefaultVoice();

    private DefaultVoice() {
    }
}
