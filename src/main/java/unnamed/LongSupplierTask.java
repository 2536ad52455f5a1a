/*
 * Metric whose value comes from a ResultProvider. The two-argument constructor sets mode 1, which
 * reads the result as a Number and returns it as a long. The other constructor sets mode 0, which
 * calls the provider only for its side effect and reports -1.
 */
package unnamed;

public final class LongSupplierTask extends Metric {
   public final int mode;
   public final ResultProvider source;

   public LongSupplierTask(String name, ResultProvider source) {
      super(name, true);
      this.mode = 1;
      this.source = source;
   }

   public LongSupplierTask(String name, boolean cancelable, ResultProvider source) {
      super(name, cancelable);
      this.mode = 0;
      this.source = source;
   }

   @Override
   public long computeValue() {
      ResultProvider source = this.source;
      switch (this.mode) {
         case 0:
            source.getResult();
            return -1L;
         default:
            // A result that is not a Number throws ClassCastException, and a null result throws
            // NullPointerException.
            return ((Number)source.getResult()).longValue();
      }
   }
}
