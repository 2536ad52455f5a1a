/*
 * Parses a whole string as a base-10 int, returning null rather than throwing for empty input, a
 * lone sign, any non-digit or a value outside the int range.
 */
package unnamed;

public abstract class IntParser extends StringConversions {
    public static Integer toIntOrNull(String text) {
        Preconditions.checkRadix(10);
        int length = text.length();
        if (length != 0) {
            int result = 0;
            char charAt = text.charAt(0);
            int p = Preconditions.compare(charAt, 48);
            int limit = -2147483647;
            int index;
            boolean negative;
            // When p is negative the first character must be '+' or '-' followed by at least one
            // more character; '-' also widens the limit to Integer.MIN_VALUE.
            if (p < 0) {
                index = 1;
                if (length == 1) {
                    return null;
                }
                if (charAt != '+') {
                    if (charAt != '-') {
                        return null;
                    }
                    limit = Integer.MIN_VALUE;
                    negative = true;
                } else {
                    negative = false;
                }
            } else {
                negative = false;
                index = 0;
            }
            // Smallest value that may still be multiplied by 10; narrowed to limit / 10 on first need
            int multiplyLimit = -59652323;
            while (index < length) {
                // Character.digit also accepts non-ASCII decimal digits.
                int digit = Character.digit((int) text.charAt(index), 10);
                if (digit >= 0) {
                    if (result < multiplyLimit) {
                        if (multiplyLimit == -59652323) {
                            multiplyLimit = limit / 10;
                            if (result < multiplyLimit) {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                    // Digits accumulate as a negative number, so MIN_VALUE fits; for "2147483648"
                    // the last step gives -2147483640, which is below limit+8 = -2147483639, so
                    // null is returned.
                    int multiplied = result * 10;
                    if (multiplied < limit + digit) {
                        return null;
                    }
                    result = multiplied - digit;
                    index++;
                } else {
                    return null;
                }
            }
            // "12" ends at -12 and returns 12; "-12" returns -12 as accumulated.
            return negative ? Integer.valueOf(result) : Integer.valueOf(-result);
        }
        return null;
    }
}
