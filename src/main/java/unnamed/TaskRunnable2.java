/*
 * Runs one of several deferred callbacks, chosen by kind, each posted with a target, a generation
 * or epoch token and one payload. Kinds 0 to 7 first compare the token with the target's current
 * generation or epoch, plus other state, and do nothing when it has moved on, so late tasks from a
 * replaced session, login or screen are dropped. Any other kind runs a paced loop that hands a
 * 960-byte frame to a callback every 20 ms until the worker stops or its generation changes, and
 * resets the worker on failure.
 */
package unnamed;

import android.os.SystemClock;
import android.widget.TextView;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class TaskRunnable2 implements Runnable {

    public final Object target;
    /**
     * Generation or epoch captured when the task was created; each branch compares it with the
     * target's current value.
     */
    public final long token;
    public final Object payload;
    public final int kind;

    public TaskRunnable2(Object owner, long generation, Object state, int type) {
        this.target = owner; this.token = generation; this.payload = state; this.kind = type;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AccountClient client = (AccountClient) target;
                long generation = token;
                String text = (String) payload;
                synchronized (((TtsSession) client.owner).connection) {
                    DubbingSession session = ((TtsSession) client.owner).connection;
                    synchronized (session) {
                        // Feeds only if the generation still matches, the deadline check passes,
                        // no reset has been done, and an active item exists that has not been
                        // dispatched yet.
                        boolean valid = generation == session.generation
                                && session.checkDeadline()
                                && !session.resetDone
                                && session.active != null
                                && !session.active.dispatched;
                        if (!valid) return;
                        // Marking dispatched before feeding makes any second task for the same
                        // active item fail the check above.
                        session.active.dispatched = true;
                    }
                    // Feeding still holds the outer lock, the same session, so no reset runs in
                    // between. A RuntimeException is turned into onTimeout for the same generation
                    // instead of escaping the task.
                    try {
                        TtsSession.feedText((TtsSession) client.owner, generation, text);
                    } catch (RuntimeException failure) {
                        ((TtsSession) client.owner).connection.onTimeout(generation);
                    }
                }
                return;
            }
            case 1: {
                ProductKnowledgeUi controller = (ProductKnowledgeUi) target;
                long generation = token;
                TextView statusView = (TextView) payload;
                // A result from an older run must not overwrite the status text of the current
                // one.
                if (generation == controller.generation) {
                    statusView.setText("文字识别完成，正在整理商品草稿…");
                }
                return;
            }
            case 2: {
                ProductKnowledgeUi controller = (ProductKnowledgeUi) target;
                long generation = token;
                String accountKey = (String) payload;
                // busy is cleared whenever the generation matches, but the export toast is shown
                // only if the same account is still signed in.
                if (generation == controller.generation) {
                    controller.busy = false;
                    if (accountKey.equals(controller.session.accountKey())) {
                        controller.showToast("词库文件已导出");
                    }
                }
                return;
            }
            case 3: {
                SessionService service = (SessionService) target;
                long authEpoch = token;
                ApiResult result = (ApiResult) payload;
                if (!service.destroyed && service.authEpoch == authEpoch && service.account != null) {
                    // A missing status field yields the empty string, which selects the third,
                    // fallback message.
                    String membershipStatus = ((JSONObject) result.body).optString("status", "");
                    service.status.message = "ACTIVE".equals(membershipStatus)
                            ? "已登录，会员有效"
                            : "EXPIRED".equals(membershipStatus)
                                    ? "已登录，会员已到期"
                                    : "已登录，开始同传时检查会员";
                    service.publishStatus();
                }
                return;
            }
            case 4: {
                SessionService service = (SessionService) target;
                long sessionEpoch = token;
                Runnable afterCleanup = (Runnable) payload;
                // Cleanup continues only for the same session epoch and only while still
                // translating.
                if (service.destroyed || service.sessionEpoch != sessionEpoch || !service.status.translating) {
                    return;
                }
                String cleanupFailure = service.checkOutputModeAvailable("voice");
                // An empty string means voice output is available; any other text is the reason
                // handed to stopSession, and afterCleanup is then skipped.
                if (!cleanupFailure.isEmpty()) {
                    service.stopSession(cleanupFailure);
                    return;
                }
                service.stopListener = null;
                service.publishStatus();
                afterCleanup.run();
                return;
            }
            case 5: {
                SessionService service = (SessionService) target;
                long authEpoch = token;
                Exception failure = (Exception) payload;
                // Both the failure result and the password-reset result clear accountBusy only
                // while the login epoch is unchanged.
                if (!service.destroyed && service.authEpoch == authEpoch) {
                    service.status.accountBusy = false;
                    service.status.message = SessionService.membershipErrorMessage(failure);
                    service.publishStatus();
                }
                return;
            }
            case 6: {
                SessionService service = (SessionService) target;
                long authEpoch = token;
                ResponseHandler callback = (ResponseHandler) payload;
                if (!service.destroyed && service.authEpoch == authEpoch) {
                    service.status.accountBusy = false;
                    service.status.message = "密码已重置";
                    service.publishStatus();
                    service.notifyResult(callback, true, "密码已重置，请使用新密码登录", null);
                }
                return;
            }
            case 7: {
                SessionListener listener = (SessionListener) target;
                long expectedEpoch = token;
                String reason = (String) payload;
                // Stops the session only if it is still the one whose epoch the task captured.
                if (!listener.service.destroyed
                        && listener.service.sessionEpoch == expectedEpoch) {
                    listener.service.stopSession(reason);
                }
                return;
            }
            // Kinds outside 0 to 7 leave the switch and run the audio pacing loop below.
            default:
                break;
        }
        CancellableWorker worker = (CancellableWorker) target;
        long generation = token;
        ResultCallback callback = (ResultCallback) payload;
        // pcmNanos is the due time of the next frame, on the same elapsed-realtime clock used for
        // the sleep.
        long pcmNanos = SystemClock.elapsedRealtimeNanos();
        try {
            while (true) {
                byte[] pcm;
                LanguageInfo dialogEvent;
                synchronized (worker.lock) {
                    // The loop goes on only while worker.cancelled is true and the generation is
                    // unchanged; otherwise it returns, and the finally block still runs.
                    if (!worker.cancelled || generation != worker.generation) return;
                    dialogEvent = null;
                    pcm = new byte[960];
                    // Idle sends an all-zero frame; not idle and not paused reads from the queue;
                    // paused drains from the timer and first throws if its head has timed out,
                    // which lands in the RuntimeException handler.
                    if (worker.idle || !worker.paused) {
                        if (!worker.idle) worker.queue.read(pcm);
                    } else {
                        long nowMillis = SystemClock.elapsedRealtime();
                        if (worker.timer.isHeadTimedOut(nowMillis)) {
                            throw new IllegalStateException("Provider audio boundary stalled");
                        }
                        dialogEvent = worker.timer.drainPcm(pcm);
                    }
                    long captureMicros = SystemClock.elapsedRealtimeNanos() / 1000L;
                    Result result = new Result();
                    result.data = pcm;
                    result.size = 960;
                    result.timeUs = captureMicros;
                    callback.onResult(result);
                    if (dialogEvent != null && worker.sink != null) {
                        long displayGeneration = worker.ticks;
                        // The event's code and name go out as separate updates tagged 0 and 1, and
                        // each is skipped when empty.
                        if (!dialogEvent.code.isEmpty()) {
                            DeferredPoster poster = worker.sink;
                            String text = dialogEvent.code;
                            LiveStreamController.postForSession(poster.host, poster.generation, displayGeneration,
                                    new PendingUpdate(poster, text, 0));
                        }
                        if (!dialogEvent.name.isEmpty()) {
                            DeferredPoster poster = worker.sink;
                            String text = dialogEvent.name;
                            LiveStreamController.postForSession(poster.host, poster.generation, displayGeneration,
                                    new PendingUpdate(poster, text, 1));
                        }
                    }
                    pcmNanos += 20_000_000L;
                }
                long wallNanos = SystemClock.elapsedRealtimeNanos();
                // After falling behind, the schedule restarts from now instead of sending a burst
                // to catch up: due at 100 ms, now 130 ms, gives due 150 ms and a 20 ms sleep.
                if (pcmNanos < wallNanos) {
                    pcmNanos = wallNanos + 20_000_000L;
                }
                long sleep = pcmNanos - wallNanos;
                // Thread.sleep takes milliseconds plus a nanosecond remainder, so 20,000,000 ns
                // becomes 20 ms and 0 ns.
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the running thread can still see it after returning.
            Thread.currentThread().interrupt();
            return;
        } catch (RuntimeException failure) {
            // On a failure for the current generation, the worker goes back to idle with an empty
            // queue and reset timer, and source gets the display generation after the lock is
            // released.
            long displayGeneration;
            synchronized (worker.lock) {
                if (generation != worker.generation) return;
                worker.cancelled = false;
                worker.idle = true;
                worker.queue.clear();
                worker.timer.reset();
                displayGeneration = worker.ticks;
            }
            worker.source.accept(displayGeneration);
            return;
        } finally {
            // Runs on every exit; clears the worker reference only if no newer generation has
            // taken over.
            synchronized (worker.lock) {
                if (generation == worker.generation) {
                    worker.cancelled = false;
                    worker.worker = null;
                }
            }
        }
    }
}
