package unnamed;

/**
 * Codec config for a codec that needs no parameter sets.
 */
public final class DefaultCodecConfig {
}
