package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * HTTP header fields in the order received, names and values alternating in one array. Names
 * compare without case.
 */
public final class HeaderList {
    public static final HeaderList EMPTY = new HeaderList(new String[0]);

    public final String[] namesAndValues;

    public HeaderList(String[] namesAndValues) {
        this.namesAndValues = namesAndValues;
    }

    /** The last value of the named field, or null. */
    public final String get(String name) {
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) {
                return namesAndValues[i + 1];
            }
        }
        return null;
    }

    public final int size() {
        return namesAndValues.length / 2;
    }

    public final String name(int index) {
        return namesAndValues[index * 2];
    }

    public final String value(int index) {
        return namesAndValues[index * 2 + 1];
    }

    /** A header builder holding a copy of these fields. */
    public final SampleWindow newBuilder() {
        return new SampleWindow(new ArrayList(Arrays.asList(namesAndValues)));
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof HeaderList && Arrays.equals(((HeaderList) other).namesAndValues, namesAndValues);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(namesAndValues);
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            result.append(name(i)).append(": ").append(value(i)).append('\n');
        }
        return result.toString();
    }
}
