/*
 * Returns the larger of two Integer values; for example, apply(3, 7) gives 7.
 */
package unnamed;

import java.util.function.BiFunction;

public final class MaxIntegerFunction implements BiFunction {
   @Override
   public final Object apply(Object t, Object u) {
      return (t = Math.max((Integer)t, (Integer)u));
   }
}
