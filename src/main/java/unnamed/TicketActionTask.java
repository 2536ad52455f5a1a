/*
 * Runs one of several support-ticket actions on a SupportPanel, chosen by mode. Modes 0 and 2
 * build a follow-up page or a confirmation dialog. Their own actions are new instances of this
 * task (modes 5 and 7) or a DeferredAction. Mode 1 opens an image picker and mode 7 submits an
 * account action. Modes 3 to 6 and any unlisted mode reopen the ticket detail.
 */
package unnamed;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

public final class TicketActionTask implements Runnable {
    public final int mode;
    public final SupportPanel owner;
    public final String ticketId;

    public TicketActionTask(SupportPanel owner, String ticketId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.ticketId = ticketId;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                SupportPanel panel = owner;
                String ticket = ticketId;
                // Mode 5, passed here as the page's runnable, just reopens the ticket detail.
                LinearLayout page5 = panel.beginPage("\u8865\u5145\u5de5\u5355\u8bf4\u660e", new TicketActionTask(panel, ticket, 5), true);
                EditText note = panel.addTextInput(page5, "\u8865\u5145\u8bf4\u660e\uff0810\u20132000 \u5b57\uff09");
                panel.addButton(page5, "\u53d1\u9001\u8865\u5145\u8bf4\u660e", new DeferredAction(panel, note, ticket, 6));
                break;

            case 1:
                SupportPanel panel2 = owner;
                String ticket2 = ticketId;
                // Saves the bound account ID, the ticket ID and 630 on the panel before the picker
                // starts; 630 is also the request code passed below.
                panel2.draftNote = panel2.boundAccountId;
                panel2.draftContact = ticket2;
                panel2.draftIndex = 630;
                MainActivity activity = panel2.account.activity;
                String[] imageTypes = new String[] { "image/jpeg", "image/png", "image/webp" };
                try {
                    activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("image/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.MIME_TYPES", imageTypes), 630);
                } catch (Exception exception) {
                    activity.showMessage("\u8bbe\u5907\u6ca1\u6709\u53ef\u7528\u7684\u6587\u4ef6\u9009\u62e9\u5668");
                }
                break;

            case 2:
                owner.showConfirmDialog("\u5173\u95ed\u5de5\u5355", "\u786e\u8ba4\u6b64\u95ee\u9898\u5df2\u5904\u7406\uff0c\u4e0d\u518d\u7ee7\u7eed\u8ddf\u8fdb\uff1f", new TicketActionTask(owner, ticketId, 7));
                break;

            case 3:
                owner.showTicketDetail(ticketId);
                break;

            case 4:
                owner.showTicketDetail(ticketId);
                break;

            case 5:
                owner.showTicketDetail(ticketId);
                break;

            case 6:
                owner.showTicketDetail(ticketId);
                break;

            case 7:
                SupportPanel panel3 = owner;
                String ticket3 = ticketId;
                ValueConsumer onDone = new ValueConsumer(panel3, ticket3, 0);
                String accountId = panel3.boundAccountId;
                // Refuses a second submit while one is in flight, or when the bound account's
                // session is not valid, and shows a status message instead.
                if (!panel3.busy && panel3.isSessionValid(accountId)) {
                    // The epoch captured here goes to PanelResponseHandler together with the
                    // account ID and onDone.
                    int generation = panel3.sessionEpoch;
                    panel3.busy = true;
                    SupportPanel.setEnabledRecursive(panel3.contentFrame, false);
                    panel3.statusView.setText("\u6b63\u5728\u5904\u7406\u2026");
                    PanelResponseHandler callback = new PanelResponseHandler(panel3, accountId, generation, onDone);
                    SessionService service = panel3.sessionService;
                    service.submitAccountAction(callback, new ApiOperationTask(0, ticket3));
                } else {
                    panel3.setStatusMessage("\u8bf7\u5148\u767b\u5f55\uff0c\u6216\u7b49\u5f85\u5f53\u524d\u64cd\u4f5c\u5b8c\u6210\u3002");
                }
                break;

            default:
                owner.showTicketDetail(ticketId);
                break;
        }
    }
}
