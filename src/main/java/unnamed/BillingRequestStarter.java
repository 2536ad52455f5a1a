/*
 * Forwards a ServiceResultCallback to one of two request paths, depending on which constructor
 * built the instance. The (owner, payload, tag) constructor sets mode 0, which starts a sync
 * through the session's MainActivity. The (owner, tag, payload) constructor sets mode 1, which
 * sends a wallet request through the panel's service. Both paths pass the stored tag and payload
 * unchanged.
 */
package unnamed;

import com.dorneto.livetranslator.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class BillingRequestStarter implements Consumer {
  public final int mode;

  public final BillingPanel owner;

  public final JSONObject payload;

  public final String tag;

  public BillingRequestStarter(BillingPanel owner, JSONObject payload, String tag) {
    this.mode = 0;
    this.owner = owner;
    this.payload = payload;
    this.tag = tag;
  }

  public BillingRequestStarter(BillingPanel owner, String tag, JSONObject payload) {
    this.mode = 1;
    this.owner = owner;
    this.tag = tag;
    this.payload = payload;
  }

  @Override
  public final void accept(Object owner) {
    int mode = this.mode;
    JSONObject payload = this.payload;
    String tag = this.tag;
    BillingPanel y = this.owner;
    // The accepted value must be a ServiceResultCallback, or the cast throws.
    ServiceResultCallback z = (ServiceResultCallback) owner;
    // Every mode other than 0 takes the wallet path; the constructors only ever set 0 or 1.
    switch (mode) {
      case 0:
        MainActivity activity = y.session.activity;
        String[] regionIds = MainActivity.REGION_IDS;
        activity.requestStartSync(z, tag, payload);
        return;

      default:
        y.service.walletRequest(z, tag, payload);
        return;
    }
  }
}
