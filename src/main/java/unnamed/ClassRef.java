/*
 * Wraps a Java Class as a KClass whose equality and hash code follow the wrapped class, so two
 * wrappers of the same Class are equal map keys.
 */
package unnamed;

public final class ClassRef implements KClass {

    public final Class jClass;

    public ClassRef(Class cls) {
        this.jClass = cls;
    }

    public final boolean equals(Object obj) {
        // A non-ClassRef argument, including null, fails instanceof and gives false.
        if (obj instanceof ClassRef) {
            if (this.jClass.equals(((ClassRef) obj).jClass)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.jClass.hashCode();
    }

    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
