/*
 * Sends queued dubbing segments one at a time next to a subtitle chain and stops both services on
 * any inconsistency. Each request carries the current generation, and callbacks with an older id
 * are dropped; reset, stop and reconnect all increment it. stop is terminal: it clears state,
 * finishes the streamer, resets the TTS socket and reports finish or failure to the host once.
 * Inside a sentence, abort resets only the dubbing side.
 */
package unnamed;

import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

public final class DubbingSession {
    public final Reviewer timeSource;
    public final ArrayDeque<DubbingSegment> queue = new ArrayDeque<>();
    public final HashMap<String, Object> pendingRequests = new HashMap<>();
    public final HashSet<String> seenIds = new HashSet<>();
    public final AccountClient host;
    // The generation is bumped whenever earlier callbacks must be ignored.
    public long deadlineMillis, generation = 1L;
    public DubbingSegment active;
    public boolean subtitleActive, dubbingEnabled, inSentence, closePending, closed, resetDone;
    public int segmentIndex;

    public DubbingSession(Reviewer timeSource, AccountClient host) {
        this.timeSource = timeSource;
        this.host = host;
    }

    public final boolean acceptUtteranceId(String s){
        DubbingSegment current = active;
        // An id is refused when no dispatched segment is active, when it is empty, longer than 160
        // characters, has other characters or is already in seenIds.
        if (current == null || !current.dispatched || s.isEmpty() || s.length() > 160 || !s.matches("[A-Za-z0-9._:-]+") || seenIds.contains(s)) {
            abort("独立配音响应不属于当前句子，已停止两路服务"); return false;
        }
        // The first accepted id binds to the segment; later responses must repeat it exactly.
        if (active.utteranceId.isEmpty()) active.utteranceId = s;
        else if (!active.utteranceId.equals(s)) { abort("独立配音句子标识发生变化，已停止两路服务"); return false; }
        return true;
    }

    public final void finishIfIdle() {
        // A null message makes stop report normal completion.
        if (subtitleActive && closePending && active == null && queue.isEmpty()) stop(null, false);
    }

    public final synchronized void onTimeout(long id) {
        // checkDeadline can stop the session itself, so a late timeout adds nothing.
        if (id != generation || !checkDeadline()) return;
        abort("豆包独立配音失败，已停止两路服务；不会自动重试");
    }

    public final void abort(String message) {
        // Outside a sentence an abort ends everything.
        if (!inSentence) { stop(message, false); return; }
        // ended is read before reset, because reset clears active.
        boolean ended = active != null; reset(); if (ended) host.notifyEvent("protected-dubbing-aborted");
        finishIfIdle();
    }

    public final synchronized void onSessionClosed(long id) {
        if (id != generation || !checkDeadline()) return;
        if (inSentence) { abort("独立配音在句子完成前关闭，已停止两路服务"); return; }
        // A segment already sent cannot be requested again, so the session stops.
        if (active != null && active.dispatched) { stop("独立配音在句子完成前关闭，已停止两路服务", false); return; }
        // Reconnecting: the new generation makes callbacks from the old connection stale.
        generation++; seenIds.clear();
        if (active != null) {
            // Request the current segment again under the new generation.
            Runnable request = new TaskRunnable2(host, generation, active.text, 0);
            if (Looper.myLooper() == Looper.getMainLooper()) request.run();
            else ((TtsSession) host.owner).mainHandler.post(request);
        }
        finishIfIdle();
    }

    public final boolean checkDeadline() {
        if (closed) return false;
        // The deadline applies only once the subtitle chain is active.
        if (subtitleActive && SystemClock.elapsedRealtime() >= deadlineMillis) {
            stop("独立配音收尾超过 15 秒，已停止；剩余句子不会重试", false); return false;
        }
        return true;
    }

    public final void reset() {
        // resetDone makes reset run once; the socket is detached before cancel, so session.tts is
        // already null.
        if (resetDone) return; resetDone = true; generation++; active = null; queue.clear();
        segmentIndex = 0; pendingRequests.clear(); seenIds.clear();
        TtsSession session = (TtsSession) host.owner;
        BytedanceTtsSocket old = session.tts; session.tts = null; session.ttsMetadata = null;
        if (old != null) old.cancel();
    }

    public final void startNext() {
        // At most one segment is in flight.
        if (closed || inSentence || active != null || queue.isEmpty()) return;
        active = queue.removeFirst();
        // A RuntimeException while starting the request stops the session without a retry.
        try {
            Runnable request = new TaskRunnable2(host, generation, active.text, 0);
            if (Looper.myLooper() == Looper.getMainLooper()) request.run();
            else ((TtsSession) host.owner).mainHandler.post(request);
        }
        catch (RuntimeException failed) { stop("独立配音请求未能开始，已停止两路服务；不会自动重试", false); }
    }

    public final void stop(String message, boolean completed) {
        // closed makes stop idempotent, so the host hears at most once.
        if (closed) return; closed = true; generation++; dubbingEnabled = false; active = null;
        queue.clear(); segmentIndex = 0; pendingRequests.clear(); seenIds.clear();
        ((TtsSession) host.owner).mainHandler.removeCallbacksAndMessages(null);
        // finally makes reset run even if finishSession throws.
        try {
            TtsSession session = (TtsSession) host.owner;
            VolcTranslateSession old = session.streamer; session.streamer = null;
            if (old != null) old.finishSession();
        } finally { reset(); }
        if (message == null) host.onFinished(); else host.onFailed(message, completed);
    }

    public final synchronized void onSubtitleChainClosed() {
        if (!checkDeadline()) return;
        // A chain that closes before it became active is a failure; otherwise the close waits
        // until nothing is queued.
        if (!subtitleActive) { stop("豆包字幕链路提前关闭，独立配音已停止", false); return; }
        closePending = true; finishIfIdle();
    }
}
