/*
 * Function whose kind picks the mapping: 0 reads a map's categoryId, 1 takes an entry's key, 2
 * ignores its input and returns a random UUID string, 3 returns a new empty list, and any other
 * value returns a RepeatedQuestion's question.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class MapperFunction implements Function {
    public final int kind;

    public MapperFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return (String) ((Map) obj).get("categoryId");
            case 1:
                return (String) ((Map.Entry) obj).getKey();
            case 2:
                return UUID.randomUUID().toString();
            case 3:
                return new ArrayList();
            default:
                return ((RepeatedQuestion) obj).question;
        }
    }
}
