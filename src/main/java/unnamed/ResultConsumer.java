/*
 * Consumer that casts each result to JSONObject, failing with ClassCastException for any other
 * type, then calls the panel's showRefunds with the stored flag.
 */
package unnamed;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ResultConsumer implements Consumer {
   public final BillingPanel panel;
   public final boolean enabled;

   public ResultConsumer(BillingPanel panel, boolean enabled) {
      this.panel = panel;
      this.enabled = enabled;
   }

   @Override
   public final void accept(Object result) {
      JSONObject refundsJson = (JSONObject) result;
      panel.showRefunds(enabled);
   }
}
