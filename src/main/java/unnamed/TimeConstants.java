/*
 * Holds a flag constant of 0. Its static block also looks up the GMT time zone and discards the
 * result.
 */
package unnamed;

import java.util.TimeZone;

public abstract class TimeConstants {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
        TimeZone.getTimeZone("GMT");
    }
}
