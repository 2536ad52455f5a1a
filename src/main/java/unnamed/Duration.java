/*
 * Packs a duration into one long whose low bit picks nanoseconds or milliseconds. Two reserved raw
 * values stand for positive and negative infinity, and both methods check for them before
 * decoding.
 */
package unnamed;

public abstract class Duration
implements Comparable {
    public static final Base64Encoder TIME_UNIT_CACHE;
    public static final long INFINITE;
    public static final long NEG_INFINITE;

    static {
        TIME_UNIT_CACHE = new Base64Encoder(22);
        INFINITE = TranslationRouteUtils.toDurationRaw(4611686018427387903L);
        NEG_INFINITE = TranslationRouteUtils.toDurationRaw(-4611686018427387903L);
    }

    // The lowest bit of a raw value tells its unit: 0 for nanoseconds, 1 for milliseconds.
    public static final long getValueInUnit(long raw, DurationUnit durationUnit) {
        if (raw == INFINITE) {
            return Long.MAX_VALUE;
        }
        if (raw == NEG_INFINITE) {
            return Long.MIN_VALUE;
        }
        // The arithmetic shift keeps the sign. For example, raw 7,000,000 has bit 0 clear, so it
        // holds 3,500,000 nanoseconds, which reads as 3 in milliseconds.
        long value = raw >> 1;
        DurationUnit sourceUnit = ((int) raw & 1) == 0 ? DurationUnit.NANOSECONDS : DurationUnit.MILLISECONDS;
        return durationUnit.javaUnit.convert(value, sourceUnit.javaUnit);
    }

    public static final long addDurations(long millis, long nanos) {
        long nanosAsMillis = nanos / 1000000L;
        long totalMillis = TranslationRouteUtils.addDurations(millis, nanosAsMillis);
        // Within these bounds the total is stored as nanoseconds. For example, totalMillis 3 with
        // nanos 2,500,000 becomes 3,500,000 ns, and the whole sum, not just the remainder, is
        // shifted to raw 7,000,000. Larger totals fall back to toDurationRaw.
        if (-4611686018426L <= totalMillis && totalMillis < 4611686018427L) {
            return totalMillis * 1000000L + (nanos - nanosAsMillis * 1000000L) << 1;
        }
        return TranslationRouteUtils.toDurationRaw(totalMillis);
    }
}
