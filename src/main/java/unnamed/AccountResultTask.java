/*
 * Delivers the outcome of an account request to its caller, choosing the branch by state: 0 hands
 * over an audio effect set, 1 reports that request's error, 2 passes a JSON body to a result
 * callback, and any other value reports an error to that callback. Each branch drops the result
 * unless isCurrentSession(sessionToken, tag) still holds. When a result is delivered, accountBusy
 * is cleared and publishStatus runs before the callback, so the callback sees the status as no
 * longer busy.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class AccountResultTask implements Runnable {
    public final SessionService service;
    public final long sessionToken;
    public final String tag;
    /**
     * Holds the AudioEffectSet in state 0, the Exception in states 1 and 3, and the
     * ServiceResultCallback in state 2; run casts it by state.
     */
    public final Object payload;
    /**
     * Holds the MemberImageLoader in states 0 and 1, the ApiResult in state 2, and the
     * ServiceResultCallback otherwise.
     */
    public final Object callback;
    public final int state;

    /**
     * Builds the state 0 task that hands the prepared audio effect set to the loader.
     */
    public AccountResultTask(SessionService service, AudioEffectSet audioEffectSet, long sessionToken, String language, MemberImageLoader callback) {
        this.state = 0;
        this.service = service; this.payload = audioEffectSet; this.sessionToken = sessionToken; this.tag = language; this.callback = callback;
    }

    public AccountResultTask(SessionService service, long sessionToken, String tag, Object payload, Object callback, int state) {
        this.state = state;
        this.service = service;
        this.sessionToken = sessionToken;
        this.tag = tag;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int state = this.state;
        long sessionToken;
        String tag;
        switch (state) {
            case 0:
                SessionService service = this.service;
                AudioEffectSet payload = (AudioEffectSet) this.payload;
                sessionToken = this.sessionToken;
                tag = this.tag;
                MemberImageLoader callback = (MemberImageLoader) this.callback;
                HttpClient clientConfig = SessionService.HTTP_CLIENT;

                // Locked on the service so only the task whose payload is still service.audioSource
                // proceeds. Clearing recorder means no other task can claim it. A recorder from a
                // stale session is closed rather than delivered.
                synchronized (service) {
                    if (service.audioSource != payload) {
                        return;
                    }
                    service.audioSource = null;
                    if (!service.isCurrentSession(sessionToken, tag)) {
                        payload.close();
                        return;
                    }
                }
                // Runs after the lock is released, so at this point the set is no longer reachable
                // through service.audioSource.
                service.status.accountBusy = false;
                service.publishStatus();
                // Success is passed as true with an empty message, and from here the set belongs
                // to the callback.
                callback.loadPreview(true, "", payload);
                return;
            case 1:
                SessionService service1 = this.service;
                sessionToken = this.sessionToken;
                tag = this.tag;
                Exception exception = (Exception) this.payload;
                MemberImageLoader callback1 = (MemberImageLoader) this.callback;
                HttpClient clientConfig1 = SessionService.HTTP_CLIENT;
                // The && order means handleRevoked runs only for the current session; when it
                // returns true, no preview callback is made.
                if (service1.isCurrentSession(sessionToken, tag) && !service1.handleRevoked(exception, sessionToken, tag)) {
                    service1.status.accountBusy = false;
                    service1.publishStatus();
                    callback1.loadPreview(false, SessionService.errorText(exception), null);
                }
                return;
            case 2:
                SessionService service2 = this.service;
                sessionToken = this.sessionToken;
                tag = this.tag;
                ServiceResultCallback payload1 = (ServiceResultCallback) this.payload;
                ApiResult callback2 = (ApiResult) this.callback;
                HttpClient clientConfig2 = SessionService.HTTP_CLIENT;
                if (service2.isCurrentSession(sessionToken, tag)) {
                    service2.status.accountBusy = false;
                    service2.publishStatus();
                    // A null callback still gets the busy flag cleared and the status published.
                    if (payload1 != null) {
                        payload1.onResult("", (JSONObject) callback2.body, true);
                    }
                }
                return;
            default:
                SessionService service3 = this.service;
                sessionToken = this.sessionToken;
                tag = this.tag;
                Exception exception1 = (Exception) this.payload;
                ServiceResultCallback callback3 = (ServiceResultCallback) this.callback;
                HttpClient clientConfig3 = SessionService.HTTP_CLIENT;
                if (service3.isCurrentSession(sessionToken, tag)) {
                    // Unlike state 1, the busy flag is cleared here even when handleRevoked takes
                    // over, but publishStatus and the callback run only when it does not.
                    service3.status.accountBusy = false;
                    if (!service3.handleRevoked(exception1, sessionToken, tag)) {
                        service3.publishStatus();
                        if (callback3 != null) {
                            callback3.onResult(SessionService.errorText(exception1), null, false);
                        }
                    }
                }
        }
    }
}
