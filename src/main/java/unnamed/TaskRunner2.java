/*
 * Runnable whose kind chooses a job to run against target, casting target to the type that job
 * needs. Most kinds make one call and return, such as a deadline check under a connection lock, a
 * state reset, a close request or a reconnect. Kind 0 keeps an AudioEncoder working until it
 * stops, and kind 3 is the long-running playback loop of TranslationAudioOutput, which posts a
 * kind 4 run once the output route is first confirmed.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskRunner2 implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunner2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                AudioEncoder audioEncoder = (AudioEncoder) obj;
                // processNext repeats while running stays true; an IllegalStateException ends this
                // loop and hands the encoder and exception to a DispatchTask on a new thread named
                // after the encoder plus " recovery".
                while (audioEncoder.running) {
                    try {
                        audioEncoder.processNext();
                    } catch (IllegalStateException ex) {
                        new Thread(new DispatchTask(0, audioEncoder, ex), audioEncoder.name.concat(" recovery")).start();
                        return;
                    }
                }
                return;
            case 1:
                TtsSession ttsSession = (TtsSession) obj;
                DubbingSession connection = ttsSession.connection;
                // checkDeadline runs while holding the DubbingSession's monitor, so it does not
                // interleave with other code synchronized on that object.
                synchronized (connection) {
                    connection.checkDeadline();
                }
                return;
            case 2:
                ((ResultProvider) obj).getResult();
                return;
            case 3:
                TranslationAudioOutput output = (TranslationAudioOutput) obj;
                output.getClass();
                // The route must be confirmed within 2000 ms of start; after that an unconfirmed
                // route, or one reported failed at any time, throws and the loop stops through the
                // RuntimeException handler.
                long routeDeadline = SystemClock.elapsedRealtime() + 2000L;
                long nextFrameNanos = SystemClock.elapsedRealtimeNanos();
                // Writes one 960-byte frame roughly every 20 ms until stopped
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        byte[] frame = new byte[960];
                        boolean routeReady;
                        boolean hasAudio;
                        long generation;
                        LanguageInfo chunk;
                        synchronized (output.lock) {
                            if (!output.active) {
                                return;
                            }
                            boolean checkRoute = output.checkRoute();
                            boolean routeFailed = output.routeState.hasFailed();
                            if (routeFailed || (!checkRoute && SystemClock.elapsedRealtime() >= routeDeadline)) {
                                throw new IllegalStateException("无法核验实际有线送声出口，未开始同传");
                            }
                            // routeChanged makes this a one-time notice: the first confirmed route
                            // posts a kind 4 run of this class for the sink to handler.
                            if (checkRoute && !output.routeChanged) {
                                output.routeChanged = true;
                                Handler handler = output.handler;
                                PreviewCache sink = output.sink;
                                Objects.requireNonNull(sink);
                                handler.post(new TaskRunner2(4, sink));
                            }
                            // The AudioTrack head position is an int that wraps; reading it as
                            // unsigned keeps positions past 2147483647 positive for the
                            // comparisons below.
                            long headPosition = Integer.toUnsignedLong(output.audioTrack.getPlaybackHeadPosition());
                            // Only the front entry is tested, so subtitles are released in queue
                            // order once playback reaches their position; each goes to the sink's
                            // controller as a kind 1 SessionTextTask under its own generation.
                            while (!output.pendingTasks.isEmpty() && ((PendingSubtitle) output.pendingTasks.peekFirst()).position <= headPosition) {
                                PendingSubtitle due = (PendingSubtitle) output.pendingTasks.removeFirst();
                                PreviewCache dueSink = output.sink;
                                String subtitleId = due.subtitleId;
                                long dueGeneration = due.generation;
                                LiveStreamController.postForSession((LiveStreamController) dueSink.previews, dueSink.sequence, dueGeneration, new SessionTextTask(dueSink, subtitleId, 1));
                            }
                            routeReady = checkRoute && output.routeState.isReady();
                            // When started, there is audio only if no subtitle is waiting and the
                            // sentence buffer has sessions; before that, any bytes in workQueue
                            // count. Nothing counts until the route is ready.
                            hasAudio = routeReady && (output.started ? output.pendingTasks.isEmpty() && output.sentenceBuffer.hasSessions() : output.workQueue.size() > 0);
                            generation = output.generation;
                            if (hasAudio) {
                                // Marks the generation whose frame is being written; it is cleared
                                // after the write only if it still holds this generation.
                                output.pendingSeq = generation;
                            }
                            if (routeReady) {
                                if (output.started) {
                                    if (output.sentenceBuffer.isHeadTimedOut(SystemClock.elapsedRealtime())) {
                                        throw new IllegalStateException("译声音频边界等待超时，已停止");
                                    }
                                    AudioSessionQueue sentenceBuffer = output.sentenceBuffer;
                                    Iterator it = output.pendingTasks.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            chunk = sentenceBuffer.drainPcm(frame);
                                            break;
                                        }
                                        PendingSubtitle queued = (PendingSubtitle) it.next();
                                        // While a subtitle of this generation is queued but not
                                        // yet played, a silent frame with an empty LanguageInfo is
                                        // used, so the sentence buffer is not drained until
                                        // playback reaches that subtitle.
                                        if (queued.generation == generation && queued.position > headPosition) {
                                            Arrays.fill(frame, (byte) 0);
                                            chunk = new LanguageInfo("", "", false);
                                            break;
                                        }
                                    }
                                    output.stopReason = chunk.code.isEmpty() ? output.sentenceBuffer.activeSubtitleId() : chunk.code;
                                } else {
                                    output.workQueue.read(frame);
                                    chunk = null;
                                }
                            } else {
                                chunk = null;
                            }
                        }
                        boolean writeAudio;
                        try {
                            // The write runs outside output.lock, so other threads can take the
                            // lock meanwhile; that is why the generation is compared again before
                            // the result is used.
                            writeAudio = output.writeAudio(frame, routeReady, hasAudio, generation);
                        } finally {
                            Arrays.fill(frame, (byte) 0);
                        }
                        synchronized (output.lock) {
                            if (output.pendingSeq == generation) {
                                output.pendingSeq = -1L;
                                output.stopReason = "";
                            }
                            // A chunk's name is posted at once as a kind 2 SessionTextTask, while
                            // its code is queued at bytesWritten for a later pass's head-position
                            // check. Results are dropped if the output stopped or its generation
                            // changed during the write.
                            if (writeAudio && output.active && output.generation == generation && chunk != null) {
                                if (!chunk.name.isEmpty()) {
                                    PreviewCache sink = output.sink;
                                    String str = chunk.name;
                                    LiveStreamController.postForSession((LiveStreamController) sink.previews, sink.sequence, generation, new SessionTextTask(sink, str, 2));
                                }
                                if (!chunk.code.isEmpty()) {
                                    output.pendingTasks.addLast(new PendingSubtitle(chunk.code, output.bytesWritten, generation));
                                }
                            }
                        }
                        long nowNanos = SystemClock.elapsedRealtimeNanos();
                        // The schedule never trails now by more than 20 ms: a pass starting 100 ms
                        // late sets the next slot to now-20 ms, so about two frames go out back to
                        // back before 20 ms pacing resumes, instead of five catching up.
                        nextFrameNanos = Math.max(nextFrameNanos + 20000000L, nowNanos - 20000000L);
                        long waitNanos = nextFrameNanos - nowNanos;
                        if (waitNanos > 0L) {
                            Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
                        }
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (RuntimeException ex) {
                        String message = ex.getMessage();
                        // A RuntimeException without a message falls back to a fixed stop message;
                        // either way the output is stopped through stopWithErrorOnMain.
                        if (message == null) {
                            message = "外接送声异常，已停止";
                        }
                        output.stopWithErrorOnMain(message);
                        return;
                    }
                }
                return;
            case 4:
                PreviewCache playbackSink = (PreviewCache) obj;
                LiveStreamController liveStreamController = (LiveStreamController) playbackSink.previews;
                long sequence = playbackSink.sequence;
                TaskRunnable2 taskRunnable2 = (TaskRunnable2) playbackSink.clock;
                // Posts a kind 12 DispatchTask for the sink and its clock under the sink's
                // sequence, with -1 in place of a generation.
                LiveStreamController.postForSession(liveStreamController, sequence, -1L, new DispatchTask(12, playbackSink, taskRunnable2));
                return;
            case 5:
                ((PaymentQrView) obj).scheduleRefresh();
                return;
            case 6:
                ((StreamListener) obj).onClose();
                return;
            case 7:
                BidirectionalTtsSession bidirectionalSession = (BidirectionalTtsSession) obj;
                // A closed session is left untouched; otherwise it is reset to state 6 with no
                // pending text or byte before the callback is told.
                if (!bidirectionalSession.isClosed()) {
                    bidirectionalSession.state = 6;
                    bidirectionalSession.sessionReady = false;
                    bidirectionalSession.pendingText = "";
                    bidirectionalSession.pendingByte = -1;
                    bidirectionalSession.callback.notifyStateChanged();
                    return;
                }
                return;
            case 8:
                RelayClient relayClient = (RelayClient) obj;
                AtomicLong atomicLong = relayClient.activeSince;
                try {
                    // The close request names the session in its path and carries a single zero
                    // byte; an IOException ends the task without rethrowing.
                    relayClient.send("close/" + relayClient.sessionId, relayClient.endpoint, new byte[]{0});
                    return;
                } catch (IOException e) {
                    e.getMessage();
                    return;
                } finally {
                    // Runs whether the send succeeded or failed, so activeSince and sessionId are
                    // cleared in both cases.
                    atomicLong.set(0L);
                    relayClient.sessionId = "";
                }
            default:
                ReconnectingSession tikTokLiveClient = (ReconnectingSession) obj;
                // reconnectTask is cleared before connect, so the field no longer refers to this
                // run while connect executes.
                tikTokLiveClient.reconnectTask = null;
                tikTokLiveClient.connect();
                return;
        }
    }
}
