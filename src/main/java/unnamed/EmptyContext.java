/*
 * Coroutine context holding no elements, shared through INSTANCE: lookups find nothing, removing a
 * key returns it unchanged, and folding returns the seed.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
   public static final EmptyContext INSTANCE = new EmptyContext();

   public EmptyContext() {
   }

   @Override
   public final int hashCode() {
      return 0;
   }

   @Override
   public final Object fold(Object initial, BiCallback operation) {
      return initial;
   }

   @Override
   public final CoroutineContextElement get(ContextKey key) {
      return null;
   }

   @Override
   public final CoroutineContext minusKey(ContextKey key) {
      return this;
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      // The empty context is the identity for plus, so combining returns the other context itself.
      return context;
   }

   @Override
   public final String toString() {
      return "EmptyCoroutineContext";
   }
}
