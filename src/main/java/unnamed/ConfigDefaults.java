package unnamed;

/**
 * A channel: its sending side (ResumeHandler2) and its receiving side (CancellationListener).
 */
public interface ConfigDefaults extends ResumeHandler2, CancellationListener {
    ContextKey DEFAULT = ByteStrings.JOB_KEY;
}
