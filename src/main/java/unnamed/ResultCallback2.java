package unnamed;

/**
 * Single-method callback that receives a ResponseHandler2.
 */
public interface ResultCallback2 {
   void onResult(ResponseHandler2 handler);
}
