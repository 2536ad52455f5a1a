package unnamed;

import java.util.AbstractList;

/**
 * Read-only list of an enum's constants in declaration order.
 */
public final class EnumEntryList extends AbstractList<Object> {
    public final Object[] entries;

    public EnumEntryList(Object[] entries) {
        this.entries = entries;
    }

    @Override
    public Object get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
