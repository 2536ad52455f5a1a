package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Units of a duration, smallest first; the ordinal order is relied on (2 = milliseconds through
 * 6 = days).
 */
public enum DurationUnit {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS);

    public final TimeUnit javaUnit;

    DurationUnit(TimeUnit javaUnit) {
        this.javaUnit = javaUnit;
    }
}
