/*
 * Sends a JSON result to a SupportPanel according to kind. Kinds 0 and 2 show refund progress and
 * ignore the object; 1 opens the ticket detail by its "id"; 3 shows the object as an order; any
 * other kind shows its nested "order" object.
 */
package unnamed;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonEventConsumer implements Consumer {

    public final int kind;
    public final SupportPanel target;

    public JsonEventConsumer(SupportPanel supportPanel, int kind) {
        this.kind = kind;
        this.target = supportPanel;
    }

    @Override
    public final void accept(Object o) {
        SupportPanel target = this.target;
        // The cast runs before the switch, so even kinds 0 and 2 need a JSONObject or null.
        JSONObject result = (JSONObject) o;
        switch (this.kind) {
            case 0:
                target.showRefundProgress();
                break;
            case 1:
                target.showTicketDetail(result.optString("id"));
                break;
            case 2:
                target.showRefundProgress();
                break;
            case 3:
                target.showOrder(result);
                break;
            default:
                target.showOrder(result.optJSONObject("order"));
                break;
        }
    }

}
