package unnamed;

/**
 * Figures of the machine the dispatchers size themselves by.
 */
public final class SystemProps {
    public static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    private SystemProps() {
    }
}
