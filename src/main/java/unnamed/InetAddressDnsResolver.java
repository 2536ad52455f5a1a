/*
 * Resolves a host name with InetAddress.getAllByName and returns the addresses as a List; any
 * failure is rethrown as the original exception, unchecked.
 */
package unnamed;

import java.util.Collections;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public final class InetAddressDnsResolver implements DnsResolver {

   public static final InetAddressDnsResolver INSTANCE = new InetAddressDnsResolver();

   @Override
   public final List lookup(String hostname) {
      try {
         InetAddress[] addresses;
         try {
            // A NullPointerException from the platform lookup becomes an UnknownHostException with
            // it as cause, so callers handle one failure type.
            addresses = InetAddress.getAllByName(hostname);
         } catch (NullPointerException e) {
            StringBuilder message = new StringBuilder("Broken system behaviour for dns lookup of ");
            message.append(hostname);
            UnknownHostException error = new UnknownHostException(message.toString());
            error.initCause(e);
            throw error;
         }

         // Zero addresses give the shared empty list, and one address gives a singleton list.
         switch (addresses.length) {
            case 0:
               return Collections.EMPTY_LIST;
            case 1:
               return LiveTranslatorUtils.singletonListOf(addresses[0]);
            default:
               // The array is copied, so the returned list does not share storage with it.
               return Arrays.asList(Arrays.copyOf(addresses, addresses.length));
         }
      } catch (Throwable thrown) {
         // UnknownHostException is checked, but lookup declares no throws clause, so it escapes
         // unwrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
