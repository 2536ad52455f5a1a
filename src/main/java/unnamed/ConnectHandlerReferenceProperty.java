/*
 * Singleton property accessor for connectHandlerReference: convert casts its argument to
 * ReferenceHolder and returns that holder's connect-handler reference.
 */
package unnamed;

public final class ConnectHandlerReferenceProperty extends BaseConverter {
   public static final ConnectHandlerReferenceProperty INSTANCE = new ConnectHandlerReferenceProperty("connectHandlerReference", "getConnectHandlerReference()Lkotlinx/coroutines/CancellableContinuation;");

   @Override
   public final Object convert(Object holder) {
      // Any argument that is not a ReferenceHolder fails here with ClassCastException.
      return ReferenceHolder.connectHandlerReference((ReferenceHolder) holder);
   }

   public ConnectHandlerReferenceProperty(String name, String signature) {
      super(name, signature);
   }
}
