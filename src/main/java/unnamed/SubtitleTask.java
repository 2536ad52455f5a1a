package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.AbstractCollection;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs one of two subtitle steps, chosen by which constructor built it. Mode 0 stores and
 * publishes a caption for a message id. Mode 1 handles final speech text: it skips text already
 * seen, marks the pending comment as spoken and records the message id in session memory. Both
 * modes do nothing if the service is destroyed or its session epoch, connection epoch or current
 * segment no longer equals the values captured here.
 */
public final class SubtitleTask implements Runnable {
    public final int mode;
    public final SessionService service;
    public final long sessionId;
    public final long streamId;
    public final long timestamp;
    public final String messageId;
    public final String text;

    /**
     * This constructor sets mode 0 and takes timestamp before messageId.
     */
    public SubtitleTask(SessionService service, long sessionId, long streamId, long timestamp, String messageId, String text) {
        this.mode = 0;
        this.service = service;
        this.sessionId = sessionId;
        this.streamId = streamId;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.text = text;
    }

    /**
     * This constructor sets mode 1 and takes messageId before timestamp; the order of those two
     * arguments is the only difference between the signatures.
     */
    public SubtitleTask(SessionService service, long sessionId, long streamId, String messageId, long timestamp, String text) {
        this.mode = 1;
        this.service = service;
        this.sessionId = sessionId;
        this.streamId = streamId;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.text = text;
    }

    @Override
    public final void run() {
        String str = this.text;
        switch (this.mode) {
            case 0:
                SessionService sessionService = this.service;
                if (sessionService.destroyed || sessionService.sessionEpoch != this.sessionId || sessionService.connectionEpoch != this.streamId || sessionService.currentSegmentId() != this.timestamp) {
                    return;
                }
                LiveStreamController captionOutput = sessionService.externalOutput;
                // Mode 0 must run on the main thread.
                LiveStreamController.assertMainThread();
                // Captions are stored only while the output is not released and the id matches the
                // pattern. Null text or text over 2048 chars reports "subtitle-publish-failed" with
                // whether a caption is active.
                if (!captionOutput.released && this.messageId != null && this.messageId.matches("[A-Za-z0-9._:-]{1,160}")) {
                    if (str != null && str.length() <= 2048) {
                        captionOutput.pendingSubtitles.put(this.messageId, str);
                        // Keep only the newest 40 captions.
                        while (captionOutput.pendingSubtitles.size() > 40) {
                            LinkedHashMap captions = captionOutput.pendingSubtitles;
                            // The first key in iteration order is removed until at most 40 remain.
                            captions.remove(captions.keySet().iterator().next());
                        }
                        // The caption is published right away only when its id equals
                        // lastSubtitle; otherwise it is just stored.
                        if (this.messageId.equals(captionOutput.lastSubtitle)) {
                            captionOutput.publishSubtitle(str);
                        }
                    } else {
                        CallbackAdapter holder = captionOutput.uiSink;
                        boolean hasActive = !captionOutput.lastSubtitle.isEmpty();
                        SessionService owner = (SessionService) holder.delegate;
                        owner.onAudioBoundary(0L, "subtitle-publish-failed", hasActive);
                    }
                }
                // When route returns 2 the text is published to externalOutput, even if the
                // caption was rejected above.
                if (sessionService.trackState.route() == 2) {
                    sessionService.externalOutput.publishSubtitle(str);
                }
                return;
            default:
                SessionService sessionService2 = this.service;
                // Mode 1 also needs a non-empty message id.
                if (sessionService2.destroyed || sessionService2.sessionEpoch != this.sessionId || sessionService2.connectionEpoch != this.streamId || this.messageId.isEmpty() || sessionService2.currentSegmentId() != this.timestamp) {
                    return;
                }
                // Null or empty text skips the duplicate check and comment marking but still
                // reaches the memory step.
                if (str != null && !str.isEmpty()) {
                    // The key is built from session id, stream id and text, so the same text in
                    // another session or stream counts as new.
                    String key = AppUtil.appendTwoStrings(new StringBuilder().append(this.sessionId).append(":").append(this.streamId), ":", str);
                    // Text already seen stops the whole task, memory step included.
                    if (!sessionService2.handledComments.add(key)) {
                        return;
                    }
                    // The set is capped at 64 by removing its first element in iteration order.
                    while (sessionService2.handledComments.size() > 64) {
                        AbstractCollection recentKeys = sessionService2.handledComments;
                        recentKeys.remove(recentKeys.iterator().next());
                    }
                    if (!sessionService2.pendingLine.isEmpty()) {
                        JSONObject jSONObject = (JSONObject) sessionService2.comments.get(sessionService2.pendingLine);
                        // The comment is marked spoken only if it exists, the chat client is in
                        // connection state 3 and the comment's roomId equals the client's room; a
                        // failure only sets a status message.
                        if (jSONObject != null && sessionService2.chatClient != null && sessionService2.chatClient.getConnectionState() == 3 && jSONObject.optString("roomId").equals(sessionService2.chatClient.getRoomId())) {
                            try {
                                CommentClassifier.markSpoken(sessionService2.comments.values(), sessionService2.pendingLine);
                            } catch (Exception e) {
                                sessionService2.status.message = "公屏口播标记未完成";
                            }
                        }
                        // A non-empty pending line is cleared and the status republished whether
                        // or not the marking happened.
                        sessionService2.pendingLine = "";
                        sessionService2.publishStatus();
                    }
                }
                String empty = "";
                MemoryOrganizer memoryOrganizer = sessionService2.sessionMemory;
                // The memory entry gets a random UUID, the kind "speech-final", the current
                // product's id and version (empty with no product) and the message id. A flush
                // task goes to the request executor when needed, and any exception here is
                // ignored.
                if (memoryOrganizer != null && !this.messageId.isEmpty()) {
                    try {
                        JSONObject product = sessionService2.currentProduct();
                        String productId = product == null ? "" : product.optString("id");
                        String productVersion = product != null ? product.optString("version") : empty;
                        memoryOrganizer.remember(UUID.randomUUID().toString(), "speech-final", productId, productVersion, this.messageId, false);
                        if (memoryOrganizer.needsFlush()) {
                            sessionService2.requestExecutor.execute(new FlushTask(sessionService2, memoryOrganizer, 0));
                        }
                    } catch (Exception e) {
                    }
                }
                return;
        }
    }
}
