package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one vocabulary switch. On the main thread, and only while the session, connection and
 * switch generation are unchanged, it ends the switch; a successful one makes the new product,
 * corrections and context the session's.
 */
public final class VocabularySwitchCallback {
    public final SessionService service;
    public final long session;
    public final long connection;
    public final QwenRealtimeSession qwen;
    public final long generation;
    public final String productId;
    public final JSONArray corrections;
    public final JSONObject context;

    public VocabularySwitchCallback(SessionService service, long session, long connection, QwenRealtimeSession qwen,
                                    long generation, String productId, JSONArray corrections, JSONObject context) {
        this.service = service;
        this.session = session;
        this.connection = connection;
        this.qwen = qwen;
        this.generation = generation;
        this.productId = productId;
        this.corrections = corrections;
        this.context = context;
    }

    public final void onResult(String message, boolean switched) {
        service.mainHandler.post(() -> apply(message, switched));
    }

    public final void apply(String message, boolean switched) {
        SessionService service = this.service;
        if (service.destroyed || service.sessionEpoch != session || service.connectionEpoch != connection
                || service.vocabularySwitchGeneration != generation || service.translationSession != qwen) {
            return;
        }
        service.switchingVocabulary = false;
        if (switched) {
            service.currentProductId = productId;
            service.corrections = corrections;
            service.sessionContext = context;
        }
        service.status.message = message;
        service.publishStatus();
    }
}
