/*
 * Copies every entry of NativeLibs.loggerTags into NativeLibs.setProperty once, when the class is
 * initialized, then creates the shared CapabilityList and logger. A RuntimeException or
 * UnsatisfiedLinkError from that copy is printed and swallowed, so initialization still completes.
 * toString reports the runtime subclass's simple name.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AppBootstrap {
   public static final Logger logger;
   /**
    * Volatile so a replacement assigned by one thread is seen by others.
    */
   public static volatile CapabilityList defaultInstance;

   @Override
   public final String toString() {
      return this.getClass().getSimpleName();
   }

   static {
      // Applying the native properties fails outside an Android runtime; that is only reported.
      try {
         Set set = NativeLibs.loggerTags.entrySet();
         Iterator iterator = set.iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String s1 = (String)entry.getKey();
            String s2 = (String)entry.getValue();
            NativeLibs.setProperty(s1, s2);
         }
      } catch (RuntimeException e) {
         System.err.println("Possibly running android unit test without robolectric");
         e.printStackTrace();
      } catch (UnsatisfiedLinkError e) {
         System.err.println("Possibly running android unit test without robolectric");
         e.printStackTrace();
      }

      // Reached even when the property copy above failed.
      defaultInstance = new CapabilityList();
      // Named after HttpClient, not this class.
      logger = Logger.getLogger(HttpClient.class.getName());
   }
}
