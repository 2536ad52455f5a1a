package unnamed;

import java.util.function.Consumer;

/**
 * Kind 0 runs once a ticket was closed: the ticket's detail page is loaded again, so it shows the
 * closed state.
 */
public final class TicketResultHandler implements Consumer {
    public final SupportPanel panel;
    public final String ticketId;
    public final int kind;

    public TicketResultHandler(SupportPanel panel, String ticketId, int kind) {
        this.panel = panel;
        this.ticketId = ticketId;
        this.kind = kind;
    }

    @Override
    public void accept(Object response) {
        this.panel.showTicketDetail(this.ticketId);
    }
}
