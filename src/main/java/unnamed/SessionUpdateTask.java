/*
 * Carries the result of a vocabulary switch for one session. When run on the service, it writes
 * that result into the service's fields and publishes the status. The snapshot values passed to
 * the constructor decide whether the task still applies when it finally runs.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionUpdateTask implements Runnable {
    public final SessionService service;
    public final long sessionId;
    public final long generation;
    public final AudioSink state;
    public final long sequence;
    public final boolean replace;
    public final String translation;
    public final JSONArray products;
    public final JSONObject extra;
    public final String message;

    public SessionUpdateTask(SessionService service, long sessionId, long generation, AudioSink state, long sequence, boolean replace, String translation, JSONArray products, JSONObject extra, String message) {
        this.service = service;
        this.sessionId = sessionId;
        this.generation = generation;
        this.state = state;
        this.sequence = sequence;
        this.replace = replace;
        this.translation = translation;
        this.products = products;
        this.extra = extra;
        this.message = message;
    }

    @Override
    public void run() {
        // Only apply the update while the service still runs the session this task was created for.
        if (!service.destroyed && service.sessionEpoch == sessionId && service.connectionEpoch == generation
                && !service.stopping && service.translationSession == state && service.vocabularySwitchGeneration == sequence) {
            // When replace is true, the translation value becomes the current product id, products
            // become the corrections and extra becomes the session context; product knowledge is
            // then resynced before the phase text is set.
            if (replace) {
                service.currentProductId = translation;
                service.corrections = products;
                service.sessionContext = extra;
                service.syncProductKnowledge();
                service.status.phaseText = "\u5728\u64ad\u5546\u54c1\u548c\u672c\u573a\u8bcd\u6599\u5df2\u751f\u6548";
            }
            // The switch ends whether or not the content was replaced.
            service.switchingVocabulary = false;
            service.status.message = message;
            // Publishing comes last, so the status reflects every field set above.
            service.publishStatus();
        }
    }
}
