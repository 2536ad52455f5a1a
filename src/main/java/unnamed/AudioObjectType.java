/*
 * Audio object types, each carrying a numeric code in `value`, from `UNKNOWN` at 0 to `HXVC` at 9.
 */
package unnamed;

public enum AudioObjectType {
    UNKNOWN(0),
    AAC_MAIN(1),
    AAC_LC(2),
    AAC_SSR(3),
    AAC_LTP(4),
    AAC_SBR(5),
    AAC_SCALABLE(6),
    TWINQ_VQ(7),
    CELP(8),
    HXVC(9);

    public final int value;

    AudioObjectType(int value) {
        this.value = value;
    }
}
