package unnamed;

import org.json.JSONObject;

/**
 * Opens the confirm page for a package with the service agreement it is sold under. Kind 0 is
 * the package's select button, kind 1 the confirm page's own retry action (run by goBack), which
 * shows the page again.
 */
public final class PackageActionTask implements Runnable {
    public final BillingPanel host;
    public final JSONObject packageInfo;
    public final JSONObject agreement;
    public final int kind;

    public PackageActionTask(BillingPanel host, JSONObject packageInfo, JSONObject agreement, int kind) {
        this.host = host;
        this.packageInfo = packageInfo;
        this.agreement = agreement;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.host.showConfirm(this.packageInfo, this.agreement);
    }
}
