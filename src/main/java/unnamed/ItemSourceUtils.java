/*
 * Copies an ItemSource's elements, in iteration order, into a List whose kind depends on the
 * element count.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ItemSourceUtils extends BaseCollection {
   public static List toList(ItemSource sources) {
      Iterator iterator = sources.iterator();
      if (!iterator.hasNext()) {
         // Zero elements give the shared immutable empty list, so callers must not add to the
         // result.
         return java.util.Collections.EMPTY_LIST;
      } else {
         Object first = iterator.next();
         if (!iterator.hasNext()) {
            // Exactly one element is wrapped without allocating an ArrayList.
            return LiveTranslatorUtils.singletonListOf(first);
         } else {
            ArrayList<Object> list = new ArrayList();
            list.add(first);

            while(iterator.hasNext()) {
               list.add(iterator.next());
            }

            return list;
         }
      }
   }
}
