/*
 * A Runnable whose eight captured values mean different things depending on mode. Mode 0 puts a
 * recommendation's text into a comment panel's field. Any other mode fetches a ticket attachment
 * for the session service and hands it to the main thread. Both paths first check that the stored
 * operation id and token still match the owner's current one, so results of stale operations are
 * dropped. Fields are typed Object and cast per mode, so the constructor arguments must have the
 * types that the chosen mode casts to.
 */
package unnamed;

import android.os.Handler;
import android.widget.EditText;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class ConnectTask implements Runnable {
    public final Object translation;
    public final Object view;
    public final Object request;
    public final Object callback;
    public final long sessionId;
    public final String token;
    public final Object owner;
    public final int mode;

    public ConnectTask(Object owner, long sessionId, String token, Object request, Object view, Object translation, Object callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.sessionId = sessionId;
        this.token = token;
        this.request = request;
        this.view = view;
        this.translation = translation;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (mode) {
            case 0:
                LiveCommentPanel panel = (LiveCommentPanel) owner;
                long panelOperation = this.sessionId;
                String operationToken = this.token;
                JSONObject item = (JSONObject) request;
                EditText contentView = (EditText) view;
                Recommendation response = (Recommendation) translation;
                Choice callback = (Choice) this.callback;
                // The text is written and accept is called only if the panel is still on this
                // operation and still shows the same approved item.
                if (panel.isCurrentVersion(panelOperation, operationToken) && panel.isSameApprovedItem(item)) {
                    contentView.setText((String) response.value);
                    callback.accept(item);
                }
                return;
            default:
                SessionService service = (SessionService) owner;
                long ticketOperation = this.sessionId;
                String ticketToken = this.token;
                MembershipApiClient ticketApi = (MembershipApiClient) request;
                String guildId = (String) view;
                String attachmentUrl = (String) translation;
                MemberImageLoader loader = (MemberImageLoader) this.callback;
                try {
                    // The session is checked before the fetch, and checked again under the service
                    // lock after it, because the session can change while the fetch blocks; an
                    // attachment fetched for a stale session is closed instead of stored.
                    if (service.isCurrentSession(ticketOperation, ticketToken)) {
                        AudioEffectSet recorder = ticketApi.fetchTicketAttachment(guildId, attachmentUrl);
                        synchronized (service) {
                            if (!service.isCurrentSession(ticketOperation, ticketToken)) {
                                recorder.close();
                            } else {
                                // The source is stored before the result task is posted, so the
                                // main thread can find it when the task runs.
                                service.audioSource = recorder;
                                Handler mainHandler = service.mainHandler;
                                AttachmentResultTask task = new AttachmentResultTask(service, recorder, ticketOperation, ticketToken, loader);
                                // Handler.post returns false when the message cannot be queued;
                                // the stored source is then closed and cleared so it is not kept.
                                // The inner lock is on the same monitor, which Java allows to be
                                // reentered.
                                if (!mainHandler.post(task)) {
                                    synchronized (service) {
                                        AudioEffectSet active = service.audioSource;
                                        if (active != null) {
                                            active.close();
                                        }
                                        service.audioSource = null;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception error) {
                    // Any failure in the check or the fetch is posted to the main thread as a kind
                    // 1 result task carrying the error.
                    service.mainHandler.post(new AttachmentResultTask(service, ticketOperation, ticketToken, error, loader, 1));
                }
                return;
        }
    }
}
