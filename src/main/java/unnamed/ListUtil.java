/*
 * Appends every element of an Iterable to an ArrayList, in one addAll call for a Collection and
 * one element at a time otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class ListUtil {
    public static void addAll(ArrayList arrayList, Iterable iterable) {
        if (!(iterable instanceof Collection)) {
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(it.next());
            }
            return;
        }
        arrayList.addAll((Collection) iterable);
    }
}
