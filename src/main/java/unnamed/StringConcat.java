package unnamed;

/**
 * Builds short messages from fixed text around int values.
 */
public final class StringConcat {
    private StringConcat() {
    }

    /** prefix followed by value, e.g. appendInt(3, "Function") gives "Function3". */
    public static String appendInt(int value, String prefix) {
        return prefix + value;
    }

    /** prefix, first, middle, second, e.g. joinInts(5, 2, "from: ", " > to: "). */
    public static String joinInts(int first, int second, String prefix, String middle) {
        return prefix + first + middle + second;
    }

    /** value between prefix and suffix. */
    public static String wrapInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
