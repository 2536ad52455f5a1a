/*
 * Text helpers on String and CharSequence that search, compare, trim, cut and split text. The
 * methods do not call one another and keep no state. Of the methods that take a mask, only
 * lastIndexOf reads it; indexOf and split ignore theirs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers with the semantics of the Kotlin text library the network and log code was written
 * against: an int mask argument marks parameters left at their default.
 */
public final class Strings {
    /**
     * The mask is ignored. A negative startIndex is raised to 0, so indexOf("abc", 'a', -5, 0)
     * searches from 0 and gives 0.
     */
    public static int indexOf(CharSequence text, char c, int startIndex, int mask) {
        return text.toString().indexOf(c, Math.max(startIndex, 0));
    }

    public static int lastIndexOf(CharSequence text, char c, int startIndex, int mask) {
        // Bit 2 of mask means startIndex was left at its default, so the search starts from the
        // last character. For example, mask 2 on "a.b.c" finds the dot at 3.
        if ((mask & 2) != 0) {
            startIndex = text.length() - 1;
        }
        return text.toString().lastIndexOf(c, startIndex);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        // Without ignoreCase this is a plain String.contains.
        if (!ignoreCase) {
            return text.toString().contains(other);
        }
        String value = text.toString();
        String target = other.toString();
        // Tries each start position where target still fits. An empty target matches at i = 0, so
        // it returns true even for empty text.
        for (int i = 0; i + target.length() <= value.length(); i++) {
            if (value.regionMatches(true, i, target, 0, target.length())) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // Returns false, without throwing, when prefix is longer than text.
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        // Two nulls count as equal; a null and a non-null never do.
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    /** The first count characters, or the whole text when it is shorter. */
    public static String truncate(int count, String text) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
        }
        return text.substring(0, Math.min(count, text.length()));
    }

    /**
     * Gives the whole text when the delimiter is missing.
     */
    public static String substringBefore(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index == -1 ? text : text.substring(0, index);
    }

    /**
     * Gives missingDelimiterValue, not the text, when the delimiter is missing.
     */
    public static String substringAfter(String text, String delimiter, String missingDelimiterValue) {
        int index = text.indexOf(delimiter);
        return index == -1 ? missingDelimiterValue : text.substring(index + delimiter.length());
    }

    /** Drops leading and trailing whitespace as Character.isWhitespace sees it. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        // For all-whitespace text, start passes end, so subSequence(start, start) returns an empty
        // sequence.
        while (end >= start && Character.isWhitespace(text.charAt(end))) {
            end--;
        }
        return text.subSequence(start, end + 1);
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String removeSurrounding(String text, String prefix, String suffix) {
        // The length check stops prefix and suffix from overlapping. For example, "ab" with prefix
        // "ab" and suffix "b" stays as it is, because 2 < 3.
        if (text.length() >= prefix.length() + suffix.length() && text.startsWith(prefix) && text.endsWith(suffix)) {
            return text.substring(prefix.length(), text.length() - suffix.length());
        }
        return text;
    }

    public static void checkSplitLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    /** Splits on every occurrence of the first delimiter found at each position; empty pieces stay. */
    public static List split(String text, String[] delimiters, int mask) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        // Delimiters are tried in array order, and the first match at a position wins. Empty
        // delimiters are skipped. For example, "a,,b" split on "," gives "a", "" and "b".
        while (i <= text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                if (!delimiter.isEmpty() && text.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found != null) {
                parts.add(text.substring(start, i));
                i += found.length();
                start = i;
            } else {
                i++;
            }
        }
        // The rest after the last delimiter is always added, so "a," gives "a" and "", and empty
        // text gives one empty piece.
        parts.add(text.substring(start));
        return parts;
    }

    public static List splitByChars(String text, char[] delimiters) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        // Every character equal to any delimiter ends a piece. For example, "a;b c" split on ';'
        // and ' ' gives "a", "b" and "c".
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
