package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Runs one queued chat request on the service's request executor, then reports on the main
 * thread. The key leaves inFlightRequests either way; a result from an older chat generation or
 * login epoch is dropped.
 */
public final class QueuedRequestTask implements Runnable {
    public final SessionService service;
    public final JsonSource action;
    public final TranslationChatClient assistant;
    public final long generation;
    public final long epoch;
    public final String key;
    public final ServiceResultCallback callback;

    public QueuedRequestTask(SessionService service, JsonSource action, TranslationChatClient assistant, long generation, long epoch, String key, ServiceResultCallback callback) {
        this.service = service;
        this.action = action;
        this.assistant = assistant;
        this.generation = generation;
        this.epoch = epoch;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject result = null;
        String error = null;
        try {
            result = this.action.readJson(this.assistant);
        } catch (Exception e) {
            error = SessionService.errorMessage(e);
        }
        JSONObject finalResult = result;
        String finalError = error;
        SessionService service = this.service;
        service.mainHandler.post(() -> {
            service.inFlightRequests.remove(this.key);
            if (this.generation != service.chatGeneration || this.epoch != service.authEpoch) {
                return;
            }
            service.notifyResult(this.callback, finalError == null, finalError, finalResult);
        });
    }
}
