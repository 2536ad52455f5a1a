/*
 * Named entry with an `enabled` flag whose `value` is a `NumericMatch`, a `String` or an
 * `ArrayList`, depending on the constructor used. Readers must check the runtime type of `value`
 * before using it.
 */
package unnamed;

import java.util.ArrayList;

public final class TextEntry {
    public final boolean enabled;
    public final String name;
    public final Object value;

    public TextEntry(NumericMatch numericMatch, String name, boolean enabled) {
        this.value = numericMatch;
        this.name = name;
        this.enabled = enabled;
    }

    public TextEntry(String name, String value, boolean enabled) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }

    /**
     * Unlike the other two constructors, this one takes `enabled` first.
     */
    public TextEntry(boolean enabled, String name, ArrayList values) {
        this.enabled = enabled;
        this.name = name;
        this.value = values;
    }
}
