/*
 * Lookup table from a Proxy.Type ordinal to a switch case number: DIRECT maps to 1, HTTP maps to
 * 2, and every other type stays 0.
 */
package unnamed;

import java.net.Proxy;

public abstract class ProxyTypeMap {
   public static final int[] $SwitchMap$java$net$Proxy$Type;

   static {
      int[] types = new int[Proxy.Type.values().length];
      try {
         types[Proxy.Type.DIRECT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         types[Proxy.Type.HTTP.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$java$net$Proxy$Type = types;
   }
}
