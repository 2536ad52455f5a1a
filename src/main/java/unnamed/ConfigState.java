package unnamed;

/** The configuration state a ConfigHolder2 holds once assigned. */
public final class ConfigState {
}
