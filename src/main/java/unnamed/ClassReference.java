/*
 * Wraps a Java Class as a KClass. Equality and hashing go through Preconditions.keyOf, and
 * toString adds a note that Kotlin reflection is missing. The static initializer numbers the 23
 * callback arity classes from 0 to 22 and builds a map of them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassReference implements KClass {
    public final Class jClass;

    static {
        // Pairs each callback class with its position in the list; the resulting map is not kept.
        Iterable listOf = LiveTranslatorUtils.listOf(new Class[]{Arity0Callback.class, Arity1Callback.class, BiCallback.class, Arity3Callback.class, Arity4Callback.class, Arity5Callback.class, Arity6Callback.class, Arity7Callback.class, Arity8Callback.class, Arity9Callback.class, Arity10Callback.class, Arity11Callback.class, Arity12Callback.class, Arity13Callback.class, Arity14Callback.class, Arity15Callback.class, Arity16Callback.class, Arity17Callback.class, Arity18Callback.class, Arity19Callback.class, Arity20Callback.class, Arity21Callback.class, Arity22Callback.class});
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(listOf, 10));
        Iterator it = listOf.iterator();
        int i = 0;
        int i2 = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            int i3 = i2 + 1;
            // The index becomes negative only after wrapping past Integer.MAX_VALUE, which cannot
            // happen with 23 elements.
            if (i2 < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            arrayList.add(new ObjectPair((Class) it.next(), Integer.valueOf(i2)));
            i2 = i3;
        }
        int size = arrayList.size();
        // An empty list builds nothing and one element uses a singleton map. Otherwise a
        // LinkedHashMap sized by mapCapacity keeps list order; the 23 classes here take that path.
        if (size != 0) {
            if (size != 1) {
                Map linkedHashMap = new LinkedHashMap(ContinuationHelpers.mapCapacity(arrayList.size()));
                int size2 = arrayList.size();
                while (i < size2) {
                    Object obj = arrayList.get(i);
                    i++;
                    ObjectPair objectPair = (ObjectPair) obj;
                    // A duplicate class would keep the later index. The listed classes are
                    // distinct, so each keeps its own position.
                    linkedHashMap.put(objectPair.first, objectPair.second);
                }
            } else {
                ObjectPair objectPair2 = (ObjectPair) arrayList.get(0);
                // The getClass call fails with a NullPointerException if the pair is null.
                objectPair2.getClass();
                Collections.singletonMap(objectPair2.first, objectPair2.second);
            }
        }
    }

    public ClassReference(Class<?> cls) {
        this.jClass = cls;
    }

    /**
     * Two references are equal when their keyOf results are equal, and hashCode uses the same key,
     * so the two methods stay consistent.
     */
    public final boolean equals(Object obj) {
        return obj instanceof ClassReference ? Preconditions.keyOf(this).equals(Preconditions.keyOf((ClassReference) obj)) : false;
    }

    public final int hashCode() {
        return Preconditions.keyOf(this).hashCode();
    }

    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
