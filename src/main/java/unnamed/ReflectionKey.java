/*
 * Stores a key, a class, a name, a qualifier and a flag for subclasses, which supply resolve.
 * buildAccessor returns a ClassRef for the class when the flag is set, and a ClassReference
 * otherwise. The delegate is transient, so it is not serialized.
 */
package unnamed;

import java.io.Serializable;

public abstract class ReflectionKey implements Component, Serializable {

    public final Object key;
    public transient Component delegate;
    public final String name;
    public final String qualifier;
    public final Class type;
    public final boolean serializable;

    public ReflectionKey(Object obj, Class cls, String createParamString, String str, boolean isUncheckedException) {
        this.key = obj;
        this.type = cls;
        this.name = createParamString;
        this.qualifier = str;
        this.serializable = isUncheckedException;
    }

    public final DeclarationOwner buildAccessor() {
        if (serializable) {
            return new ClassRef(type);
        }
        return new ClassReference(type);
    }

    public abstract Component resolve();
}
