/*
 * Property reference converter whose shared instance reads a ReferenceHolder's write handler
 * reference; convert casts its argument, so any other non-null type throws ClassCastException.
 */
package unnamed;

public final class WriteHandlerReference extends BaseConverter {
    public static final WriteHandlerReference writeHandler = new WriteHandlerReference("writeHandlerReference",
            "getWriteHandlerReference()Lkotlinx/coroutines/CancellableContinuation;");

    public WriteHandlerReference(String name, String signature) {
        super(name, signature);
    }

    @Override
    public Object convert(Object holder) {
        return ReferenceHolder.getWriteHandlerReference((ReferenceHolder) holder);
    }
}
