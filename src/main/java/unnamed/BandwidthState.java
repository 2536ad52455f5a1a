package unnamed;

/**
 * How the send queue trend judges the available upload bandwidth.
 */
public enum BandwidthState {
    UNKNOWN,
    SUFFICIENT,
    INSUFFICIENT
}
