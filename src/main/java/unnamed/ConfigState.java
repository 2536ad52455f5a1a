package unnamed;

/** The configuration state a ConfigStateHolder holds once assigned. */
public final class ConfigState {
}
