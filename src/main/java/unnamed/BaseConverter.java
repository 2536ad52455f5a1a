/*
 * Abstract property-backed converter that returns itself from resolve and whose Transformer apply
 * delegates straight to the subclass's convert.
 */
package unnamed;

public abstract class BaseConverter extends ReflectiveProperty implements Named, Transformer {

    public BaseConverter(String str, String str2) {
        super(EmptySerializable.INSTANCE, ReferenceHolder.class, str, str2, 0);
    }

    @Override // unnamed.ReflectiveProperty
    public final Component resolve() {
        // Calling getClass on the static factory throws NullPointerException when it is null,
        // before this is returned.
        ContinuationNames.factory.getClass();
        return this;
    }

    @Override // unnamed.Transformer
    public final Object apply(Object obj) {
        return convert(obj);
    }

    public abstract Object convert(Object value);
}
