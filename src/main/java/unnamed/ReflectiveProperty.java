/*
 * Property reference whose equality and text fall back to a delegate from resolve(), which is
 * cached the first time it is needed.
 */
package unnamed;

public abstract class ReflectiveProperty extends ReflectionKey implements Named {
    public final boolean selfReflective;

    public ReflectiveProperty(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags becomes the boolean argument of ReflectionKey.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.selfReflective = false;
    }

    public final Component getJavaDelegate() {
        if (this.selfReflective) {
            return this;
        }
        // The resolved delegate is cached, but a null result is resolved again on the next call.
        if (this.delegate == null) {
            this.delegate = this.resolve();
        }
        return this.delegate;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ReflectiveProperty) {
            ReflectiveProperty that = (ReflectiveProperty) other;
            // Two ReflectiveProperty objects are equal when their accessor, name, qualifier and
            // key all match; key may be null.
            return this.buildAccessor().equals(that.buildAccessor())
                    && this.name.equals(that.name)
                    && this.qualifier.equals(that.qualifier)
                    && Preconditions.areEqual(this.key, that.key);
        }
        if (other instanceof Named) {
            // Any other Named object is compared with the resolved delegate, and that object's
            // equals decides the result.
            return other.equals(this.getJavaDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash leaves out key but stays consistent with equals, because equal objects share
        // name, accessor and qualifier.
        return ((this.name.hashCode() + this.buildAccessor().hashCode() * 31) * 31)
                + this.qualifier.hashCode();
    }

    @Override
    public final String toString() {
        Component component = this.getJavaDelegate();
        if (component != this) {
            return component.toString();
        }
        return AppUtil.appendTwoStrings(new StringBuilder("property "), this.name, " (Kotlin reflection is not available)");
    }
}
