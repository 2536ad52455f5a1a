/*
 * Callback that opens a ticket's detail view on the support panel when a response arrives. Every
 * kind takes the same path and calls showTicketDetail with the stored entry id. The response is
 * only cast to JSONObject, so any other type throws ClassCastException, while null passes.
 */
package unnamed;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ValueConsumer implements Consumer {
    public final int kind;
    public final SupportPanel mainPanel;
    public final String entryId;

    public ValueConsumer(SupportPanel supportPanel, String entryId, int kind) {
        this.kind = kind;
        mainPanel = supportPanel;
        this.entryId = entryId;
    }

    @Override
    public final void accept(Object response) {
        int currentKind = this.kind;
        String currentEntryId = entryId;
        SupportPanel supportPanel = mainPanel;
        JSONObject response2 = (JSONObject) response;
        switch (currentKind) {
            case 0:
                supportPanel.showTicketDetail(currentEntryId);
                return;
            case 1:
                supportPanel.showTicketDetail(currentEntryId);
                return;
            default:
                supportPanel.showTicketDetail(currentEntryId);
                return;
        }
    }
}
