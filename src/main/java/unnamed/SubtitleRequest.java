/*
 * Carries the data for one subtitle update together with the session and stream ids it belongs to.
 * dispatch adds a message id and a flag, builds a SessionUpdateTask and runs it at once on the
 * main thread, or otherwise posts it to the service's main handler.
 */
package unnamed;

import android.os.Looper;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubtitleRequest {
    public final String text;
    public final long timestamp;
    public final SessionService service;
    public final JSONObject metadata;
    public final JSONArray items;
    public final AudioSink payload;
    public final long sessionId;
    public final long streamId;

    public SubtitleRequest(SessionService service, long sessionId, long streamId, AudioSink payload, long timestamp, String text, JSONArray items, JSONObject metadata) {
        this.service = service;
        this.sessionId = sessionId;
        this.streamId = streamId;
        this.payload = payload;
        this.timestamp = timestamp;
        this.text = text;
        this.items = items;
        this.metadata = metadata;
    }

    public final void dispatch(String messageId, boolean action) {
        SessionService service = this.service;
        SessionUpdateTask task = new SessionUpdateTask(service, this.sessionId, this.streamId, this.payload, this.timestamp, action, this.text, this.items, this.metadata, messageId);
        // On the main thread the task has finished before dispatch returns; from any other thread
        // it runs after dispatch returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        service.mainHandler.post(task);
    }
}
