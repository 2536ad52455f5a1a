package unnamed;

/**
 * Certificate pins a client checks; DEFAULT pins nothing, so every trusted chain passes.
 */
public final class PinningPolicy {
    public static final PinningPolicy DEFAULT = new PinningPolicy();

    private PinningPolicy() {
    }
}
