/*
 * One class serves several roles, chosen by kind and by what delegate holds: an executor, a
 * matcher, a set, an atomic reference, a connection pool, a connection planner, a TtsSession or a
 * SessionService. Each method casts delegate to the type it expects, so it only works on an
 * instance built with a matching delegate and fails with ClassCastException otherwise. The
 * TtsSession callbacks all lock the session's DubbingSession and either forward to its host or
 * stop dubbing. Most of them forward only while checkDeadline passes and no close is pending. The
 * SessionService methods update the service status and republish it, and they skip work once the
 * service is destroyed.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class CallbackAdapter implements TranslationListener, Pipeline {
    public final int kind;
    public Object delegate;

    /**
     * This builds a cached pool with no core threads and direct hand-off. Each task runs on an
     * idle thread or a new one, and idle threads exit after 60 seconds.
     */
    public CallbackAdapter(WorkerThreadFactory threadFactory) {
        this.kind = 10;
        this.delegate = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue(),
                threadFactory);
    }

    public CallbackAdapter(RegexMatcher regexMatcher, LinkedHashMap linkedHashMap) {
        this.kind = 5;
        this.delegate = regexMatcher;
    }

    public CallbackAdapter(int value) {
        this.kind = value;
        // Kind 4 leaves delegate null, kind 6 holds an empty LinkedHashSet, and every other kind
        // holds an AtomicReference set to null.
        switch (value) {
            case 4:
                break;
            case 6:
                this.delegate = new LinkedHashSet();
                break;
            default:
                this.delegate = new AtomicReference(null);
                break;
        }
    }

    public CallbackAdapter(long timeout, TimeUnit timeUnit) {
        this.kind = 1;
        // The getClass call throws NullPointerException for a null unit before any pool is built.
        timeUnit.getClass();
        this.delegate = new ConnectionPool(Owner.SHARED, timeout, timeUnit);
    }

    public CallbackAdapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void onOpen() {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            boolean z = true;
            // The open is forwarded at most once, because dubbingEnabled is set here and a second
            // call then sees it true. It is also not forwarded while a subtitle is active or after
            // the deadline check fails.
            if (!client.checkDeadline() || client.subtitleActive || client.dubbingEnabled) {
                z = false;
            }
            if (z) {
                client.dubbingEnabled = true;
                client.host.onOpen();
            }
        }
    }

    @Override
    public void onClose() {
        ((TtsSession) this.delegate).connection.onSubtitleChainClosed();
    }

    @Override
    public void onError(String errorMessage) {
        int i = this.kind;
        Object obj = this.delegate;
        // Kind 3 treats delegate as a TtsSession and stops dubbing. Every other kind treats
        // delegate as a SessionService.
        switch (i) {
            case 3:
                TtsSession ttsSession = (TtsSession) obj;
                DubbingSession client2 = ttsSession.connection;
                synchronized (client2) {
                    client2.stop("豆包字幕链路失败，独立配音已停止", false);
                }
                break;
            default:
                if (!((SessionService) obj).destroyed) {
                    // With external audio, any error ends the whole session. Otherwise the error
                    // only becomes the status message and is republished.
                    if (((SessionService) obj).externalAudio) {
                        ((SessionService) obj).status.getClass();
                        ((SessionService) obj).stopSession(errorMessage);
                    } else {
                        SessionState sessionState = ((SessionService) obj).status;
                        // A push the live output ended (finishStop) is no longer streaming; a
                        // warning leaves it live.
                        sessionState.streaming = ((SessionService) obj).externalOutput.live;
                        ((SessionService) obj).status.getClass();
                        sessionState.message = errorMessage;
                        ((SessionService) obj).updateForeground();
                        ((SessionService) obj).publishStatus();
                    }
                }
                break;
        }
    }

    @Override
    public void onBinary2(String s, byte[] bytes) {
    }

    @Override
    public void onNamedMessage(String str, String str2) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            if (client.checkDeadline() && !client.closePending) {
                client.host.onNamedMessage(str, str2);
            }
        }
    }

    @Override
    public void onFlaggedMessage(String str, String str2, boolean z) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            // Only final text (z true) that arrives outside a sentence is queued. Final text that
            // arrives before the open callback enabled dubbing stops the session.
            if (client.checkDeadline() && !client.closePending && z && !client.inSentence) {
                if (!client.dubbingEnabled) {
                    client.stop("最终译文早于字幕连接确认，独立配音已停止", false);
                    return;
                }
                String normalized;
                try {
                    // The sentence id must be 1 to 160 characters of letters, digits, '.', '_',
                    // ':' or '-'. A bad id, or any RuntimeException from normalizeText, stops
                    // dubbing.
                    if (str == null || str.isEmpty() || str.length() > 160 || !str.matches("[A-Za-z0-9._:-]+")) {
                        throw new IllegalArgumentException();
                    }
                    normalized = BytedanceTtsSocket.normalizeText(str2);
                } catch (RuntimeException e3) {
                    client.stop("最终译文缺少有效句子标识或超过配音长度限制", false);
                    return;
                }
                byte[] digest;
                try {
                    // The digest is taken over the raw text, not the normalized text. Every Java
                    // platform must provide SHA-256.
                    digest = MessageDigest.getInstance("SHA-256").digest(str2.getBytes(StandardCharsets.UTF_8));
                } catch (NoSuchAlgorithmException e2) {
                    throw new IllegalStateException("无法核对最终译文身份");
                }
                byte[] known = (byte[]) client.pendingRequests.get(str);
                // A repeated id with the same digest is dropped silently. The same id with
                // different text stops dubbing.
                if (known != null) {
                    if (!Arrays.equals(known, digest)) {
                        client.stop("同一句最终译文发生冲突，独立配音已停止", false);
                    }
                    return;
                }
                if (client.pendingRequests.size() >= 4096) {
                    client.stop("本次独立配音已达到 4096 句身份记录上限，请停止后重新开启", false);
                    return;
                }
                int size;
                synchronized (client) {
                    // The backlog counts queued segments plus one for the segment now playing.
                    // Re-entering the same lock is allowed because Java monitors are reentrant.
                    size = client.queue.size() + (client.active == null ? 0 : 1);
                }

                // segmentIndex sums the normalized lengths already accepted. For example, with
                // 15000 already accepted, a 1200-character sentence exceeds the remaining 1000 and
                // stops dubbing, as does a backlog of 8.
                if (size >= 8 || normalized.length() > 16000 - client.segmentIndex) {
                    client.stop("独立配音积压超过 8 句或 16000 字符，已停止两路服务", false);
                    return;
                }
                // The id, digest and length are recorded only after every check has passed, so a
                // rejected sentence leaves no trace in the limits.
                client.pendingRequests.put(str, digest);
                client.segmentIndex += normalized.length();
                client.queue.addLast(new DubbingSegment(str, normalized));
                client.host.onFlaggedMessage(str, str2, true);
                // The next segment starts only if the session is not closed. After a close, the
                // segment stays queued.
                if (!client.closed) {
                    client.startNext();
                }
            }
        }
    }

    @Override
    public void onFlag(String str, boolean z) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            if (client.checkDeadline() && !client.closePending) {
                client.host.onFlag(str, z);
            }
        }
    }

    @Override
    public void onRemove(String str) {
    }

    @Override
    public void onStatus(String statusMessage, boolean runOut) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            // Any status report stops dubbing, and runOut is passed through to stop.
            client.stop("豆包字幕链路失败，独立配音已停止", runOut);
        }
    }

    @Override
    public Response primary() {
        try {
            IOException last = null;
            // Plans are tried until the call is cancelled. A plan that is not ready is begun, and
            // if that yields neither a follow-up plan nor a failure, it is completed.
            while (!((ConnectionPlanner) this.delegate).call.canceled) {
                try {
                    Call plan = ((ConnectionPlanner) this.delegate).nextPlan();
                    if (!plan.isReady()) {
                        ConnectResult attempt = plan.begin();
                        if (attempt.nextPlan == null && attempt.throwable == null) {
                            attempt = plan.complete();
                        }
                        Call nextPlan = attempt.nextPlan;
                        Throwable failure = attempt.throwable;
                        if (failure != null) {
                            throw failure;
                        }
                        if (nextPlan != null) {
                            ((ConnectionPlanner) this.delegate).deferredPlans.addFirst(nextPlan);
                            continue;
                        }
                    }
                    return plan.handle();
                } catch (IOException e) {
                    // The first IOException is kept, and later ones are attached to it as
                    // suppressed, so the final throw reports every failed attempt.
                    if (last == null) {
                        last = e;
                    } else {
                        Preconditions.addSuppressed(last, e);
                    }
                    // A TLS handshake failure, or running out of plans, ends the loop with the
                    // collected exception.
                    if (e instanceof TlsHandshakeException) {
                        throw last;
                    }
                    if (!((ConnectionPlanner) this.delegate).hasNextPlan(null)) {
                        throw last;
                    }
                }
            }
            // Cancellation surfaces as an IOException "Canceled". The null return is never
            // reached.
            RequestHandler2.throwIoError("Canceled");
            return null;
        } catch (Throwable thrown) {
            // Any throwable, including the checked IOException, is rethrown as is rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ConnectionPlanner secondary() {
        return (ConnectionPlanner) this.delegate;
    }

    /**
     * Each connection with no active calls is removed and marked retired. Its socket is closed
     * after the connection's lock is released. Once the pool is empty, the cleanup task is
     * cancelled.
     */
    public final void cleanupSockets() {
        ConnectionPool realConnectionPool = (ConnectionPool) this.delegate;
        Iterator it = realConnectionPool.connections.iterator();
        it.getClass();
        while (it.hasNext()) {
            Response realConnection = (Response) it.next();
            realConnection.getClass();
            Socket socket;
            synchronized (realConnection) {
                if (realConnection.calls.isEmpty()) {
                    it.remove();
                    realConnection.retired = true;
                    socket = realConnection.socket;
                } else {
                    socket = null;
                }
            }
            if (socket != null) {
                HttpUtil.closeQuietly(socket);
            }
        }
        if (realConnectionPool.connections.isEmpty()) {
            realConnectionPool.cleanupTask.cancel();
        }
    }

    public final void handleTranslationDone(String doneUtterenceId) {
        TrackState translationTracker = ((SessionService) this.delegate).trackState;
        TrackResult trackResult;
        if (translationTracker.pendingText.isEmpty()) {
            if (translationTracker.pendingText.equals(doneUtterenceId)) {
                translationTracker.pendingText = "";
            }
            trackResult = new TrackResult(false);
        } else if (!translationTracker.pendingText.isEmpty() && translationTracker.pendingText.equals(doneUtterenceId)) {
            translationTracker.pendingText = "";
            translationTracker.degraded = true;
            trackResult = new TrackResult(true);
        } else {
            trackResult = new TrackResult(false);
        }
        if (trackResult.completed) {
            // With external audio, completion stops the session. Otherwise playback is reset, the
            // output mode is reapplied, and the service switches to subtitles only.
            if (((SessionService) this.delegate).externalAudio) {
                ((SessionService) this.delegate).stopSession("译声已安全停止，请检查声音边界后手动重新开始");
            } else {
                ((SessionService) this.delegate).externalOutput.resetPlayback();
                ((SessionService) this.delegate).externalOutput.applyMode(((SessionService) this.delegate).status.outputMode);
                ((SessionService) this.delegate).status.message = "当前声音已交给编码器，后续改为仅字幕";
                ((SessionService) this.delegate).publishStatus();
            }
        }
    }

    /** The live output shows text for the sentence now playing; the service publishes it. */
    public final void showText(String text) {
        SessionService service = (SessionService) this.delegate;
        if (!service.destroyed) {
            // Null text is published as an empty string.
            service.status.translatedText = text == null ? "" : text;
            service.publishStatus();
        }
    }

    /** A pending subtitle was dropped from the live output; the service republishes its state. */
    public final void removeSubtitle(String subtitleId) {
        SessionService service = (SessionService) this.delegate;
        if (!service.destroyed) {
            service.publishStatus();
        }
    }

    /**
     * Publishes only while the service is not released and the push is streaming.
     */
    public final void checkPendingFlush(String str) {
        // The message is stored even while not streaming, so the next publish from elsewhere shows
        // it.
        if (!((SessionService) this.delegate).destroyed) ((SessionService) this.delegate).status.message = str;
        if (!((SessionService) this.delegate).destroyed && ((SessionService) this.delegate).status.streaming) {
            ((SessionService) this.delegate).publishStatus();
        }
    }

    @Override
    public void retry(String str) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            // A retry outside a sentence stops dubbing. Inside a sentence, a retry is ignored.
            if (!client.inSentence) {
                client.stop("最终译文句子边界无法确认，独立配音已停止", false);
            }
        }
    }

    @Override
    public void report(boolean z, boolean z2, String str, String str2) {
        DubbingSession client = ((TtsSession) this.delegate).connection;
        synchronized (client) {
            if (client.checkDeadline() && !client.closePending) {
                client.host.report(z, z2, str, str2);
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast does nothing at run time. At call sites T is inferred as
        // RuntimeException, so checked exceptions need no throws clause.
        throw (T) thrown;
    }
}
