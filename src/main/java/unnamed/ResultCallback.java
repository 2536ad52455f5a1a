/*
 * Single-method callback that is handed a Result.
 */
package unnamed;

public interface ResultCallback {
  void onResult(Result result);
}
