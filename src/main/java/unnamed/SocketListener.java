package unnamed;

public interface SocketListener {
   /**
    * Open and close default to no-ops, so implementers must supply only the three remaining
    * callbacks.
    */
   default void onOpen() {
   }

   default void onClose() {
   }

   /** Traffic arrived on the socket; only the socket's own idle timer needs it. */
   default void onActivity(String message) {
   }

   void onError(String message);

   void onBinary(String message, byte[] data);

   void onFailure(String message);
}
