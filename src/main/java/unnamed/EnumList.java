/*
 * A read-only list over an array of enum constants that uses each constant's ordinal as its index.
 */
package unnamed;

import java.io.Serializable;
import java.util.RandomAccess;

public final class EnumList extends ImmutableList implements RandomAccess, Serializable {
    public final Enum[] entries;

    public EnumList(Enum[] entries) {
        super(0);
        this.entries = entries;
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        // Lookup takes constant time: it reads the slot at the element's ordinal and compares
        // identity, which assumes entries are stored in ordinal order; an ordinal beyond the array
        // gives null from getOrNull, so the result is false.
        return ((Enum) kotlin.collections.ArraysKt.getOrNull(this.entries, element.ordinal())) == element;
    }

    @Override
    public Object get(int i) {
        Enum[] enumArr = this.entries;
        int length = enumArr.length;
        // An index outside 0 to length minus 1 throws IndexOutOfBoundsException with the index and
        // the size in its message.
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException(AppUtil.concatIntsAndStrings(i, length, "index: ", ", size: "));
        }
        return enumArr[i];
    }

    @Override
    public int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        if (((Enum) kotlin.collections.ArraysKt.getOrNull(this.entries, ordinal)) != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        if (((Enum) kotlin.collections.ArraysKt.getOrNull(this.entries, ordinal)) != element) {
            return -1;
        }
        return ordinal;
    }
}
