/*
 * Singleton converter that returns a ReferenceHolder's read handler reference. The two constructor
 * strings give BaseConverter the property name and its JVM getter signature.
 */
package unnamed;

public final class ReadHandlerProperty extends BaseConverter {
    public static final ReadHandlerProperty INSTANCE = new ReadHandlerProperty("readHandlerReference", "getReadHandlerReference()Lkotlinx/coroutines/CancellableContinuation;");

    @Override
    public final Object convert(Object object) {
        return ReferenceHolder.getReadHandlerReference((ReferenceHolder) object);
    }

    public ReadHandlerProperty(String propertyName, String typeDescriptor) {
        super(propertyName, typeDescriptor);
    }
}
