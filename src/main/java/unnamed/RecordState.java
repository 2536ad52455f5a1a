/*
 * Names five recording lifecycle states, with no data or behavior beyond the constants.
 */
package unnamed;

public enum RecordState {
    STARTED,
    STOPPED,
    RECORDING,
    PAUSED,
    RESUMED;

    RecordState() {
    }
}
