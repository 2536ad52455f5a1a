/*
 * Socket adapter that declines every TLS socket: isSupported returns false, so the factory's
 * matchesSocket is false whatever the class lookup found, and configureSocket does nothing. The
 * static initializer checks once, when the class loads, whether a named class can be found, and
 * supportsAlpn reports that flag.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

public final class AlpnSupportProbe implements TlsSocketAdapter {
   /** Makes this adapter for the sockets it would support, which are none. */
   public static final SocketAdapterFactory defaultPool = new SocketAdapterFactory() {
      @Override
      public boolean matchesSocket(SSLSocket socket) {
         return conscryptPresent && new AlpnSupportProbe().isSupported(socket);
      }

      @Override
      public TlsSocketAdapter buildSocketAdapter(SSLSocket socket) {
         return new AlpnSupportProbe();
      }
   };
   public static final boolean conscryptPresent;

   @Override
   public boolean isSupported(SSLSocket socket) {
      return false;
   }

   @Override
   public void configureSocket(SSLSocket socket, String hostname, List protocols, ByteString options) {
      // Nothing is configured on the socket
   }

   @Override
   public String selectProtocol(SSLSocket socket) {
      throw new ClassCastException();
   }

   @Override
   public boolean supportsAlpn() {
      return conscryptPresent;
   }

   static {
      boolean found;
      try {
         // Passing false finds the class without running its static initializer; the lookup goes
         // through the class loader of TranslationRouteUtils.
         Class.forName("q2", false, TranslationRouteUtils.class.getClassLoader());
         found = true;
      } catch (ClassNotFoundException e) {
         found = false;
      }

      conscryptPresent = found;
   }
}
