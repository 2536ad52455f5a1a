package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * A Qwen LiveTranslate session that can change its corpus without stopping: the current stream's
 * RealtimeSpeechSession takes the microphone audio, and a vocabulary switch opens a pending stream
 * with the new hotwords that takes over as soon as the server accepted it. The old stream then
 * finishes and its last results still reach the listener. lock guards current, pending and the
 * counters; the service reads them under it. Each stream's SpeechEventTracker follows its
 * utterances, so a switch waits until every one has its answer.
 */
public final class QwenRealtimeSession extends QwenStreamProvider implements AudioSink {
    public final LongSupplier clock = SystemClock::elapsedRealtime;
    public final String region;
    public final String workspaceId;
    public final String apiKey;
    public final String language;
    public final boolean voice;
    public final JSONObject options;
    public final StreamListener events;
    public StreamState pending;
    public StreamState retiring;
    public boolean closing;
    /** Speech segments of the current stream still waiting for their transcription. */
    public int pendingRequests;
    public long slotCounter;

    public QwenRealtimeSession(String region, String workspaceId, String apiKey, String language, boolean voice,
                               JSONObject options, String[][] hotwords, StreamListener events) {
        this.region = region;
        this.workspaceId = workspaceId;
        this.apiKey = apiKey;
        this.language = language;
        this.voice = voice;
        this.options = options;
        this.events = events;
        StreamState first = new StreamState(slotCounter += 1L);
        first.timestamp = 0L;
        current = first;
        first.session = new RealtimeSpeechSession(region, workspaceId, apiKey, language, voice, options, hotwords,
                new SlotListener(this, first));
    }

    /** The host is not speaking on the stream. */
    public static boolean isIdle(StreamState slot) {
        return !slot.queue.speaking;
    }

    /** Translated text or audio of the stream is still arriving. */
    public static boolean hasPendingOutput(StreamState slot) {
        return !slot.openItems.isEmpty();
    }

    /** Connects the reserved pending stream with the new hotwords; it takes over once ready. */
    public final void openSlot(StreamState slot, String[][] hotwords) {
        slot.session = new RealtimeSpeechSession(region, workspaceId, apiKey, language, voice, options, hotwords,
                new SlotListener(this, slot));
    }

    /** Drops a stream that will never take over, closes its connection and reports why. */
    public final void abandonSlot(StreamState slot, String message) {
        if (slot == null) {
            return;
        }
        RealtimeSpeechSession session = slot.session;
        if (session != null) {
            session.close();
        }
        SubtitleRequest callback = slot.listener;
        slot.listener = null;
        if (callback != null) {
            callback.dispatch(message, false);
        }
    }

    @Override
    public final boolean sendAudio(byte[] audio) {
        StreamState slot;
        synchronized (lock) {
            if (closed || closing) {
                return false;
            }
            slot = current;
        }
        return slot.session.sendAudio(audio);
    }

    @Override
    public final void finish() {
        StreamState slot;
        StreamState waiting;
        synchronized (lock) {
            if (closed || closing) {
                return;
            }
            closing = true;
            slot = current;
            waiting = pending;
            pending = null;
            slot.queue.closed = true;
        }
        abandonSlot(waiting, "同传正在停止，词料未切换");
        slot.session.finish();
    }

    @Override
    public final void close() {
        StreamState slot;
        StreamState waiting;
        StreamState old;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            slot = current;
            waiting = pending;
            old = retiring;
            pending = null;
            retiring = null;
            slot.queue.closed = true;
        }
        abandonSlot(waiting, "同传已停止，词料未切换");
        if (old != null) {
            old.session.close();
        }
        slot.session.close();
    }

    /** The pending stream was accepted: it becomes current and the old one finishes. */
    public final void promote(StreamState slot) {
        StreamState old;
        synchronized (lock) {
            if (closed || closing || slot != pending) {
                return;
            }
            old = current;
            current = slot;
            pending = null;
            retiring = old;
            pendingRequests = 0;
            old.queue.closed = true;
        }
        old.session.finish();
        SubtitleRequest callback = slot.listener;
        slot.listener = null;
        if (callback != null) {
            callback.dispatch("新词料已生效，同传继续", true);
        }
    }

    /** Whether events of the stream reach the listener: the current stream and the finishing old one. */
    public final boolean forwards(StreamState slot) {
        synchronized (lock) {
            return slot == current || slot == retiring;
        }
    }

    /** The stream's session is ready: the current one reports it, a pending one takes over. */
    @Override
    public final void markOpen(StreamState slot) {
        synchronized (lock) {
            slot.ready = true;
            slot.queue.enabled = true;
        }
        if (forwards(slot)) {
            events.onOpen();
        } else {
            promote(slot);
        }
    }

    /**
     * The stream ended (message null) or failed. A pending stream is abandoned; the current one
     * reports its end, and the current or finishing old one its failure.
     */
    @Override
    public final void finish(StreamState slot, String message, boolean fatal) {
        boolean abandoned;
        boolean last;
        synchronized (lock) {
            abandoned = slot == pending;
            if (abandoned) {
                pending = null;
            }
            if (message == null) {
                slot.closed = true;
                slot.queue.closed = true;
                if (slot == retiring) {
                    retiring = null;
                }
            }
            last = slot == current;
        }
        if (abandoned) {
            abandonSlot(slot, message == null ? "新词料会话已结束，原会话保留" : "新词料会话未能建立，已保留原会话");
        } else if (message == null) {
            if (last) {
                events.onClose();
            }
        } else if (forwards(slot)) {
            events.onStatus(message, !fatal);
        }
    }

    /**
     * Feeds one stream's events to its tracker, follows its output, and hands the rest to the
     * owner: a stream's open and end to markOpen and finish, results only while it forwards.
     */
    public static final class SlotListener implements StreamListener {
        public final QwenRealtimeSession owner;
        public final StreamState slot;

        public SlotListener(QwenRealtimeSession owner, StreamState slot) {
            this.owner = owner;
            this.slot = slot;
        }

        @Override
        public final void onOpen() {
            owner.markOpen(slot);
        }

        @Override
        public final void onClose() {
            owner.finish(slot, null, false);
        }

        @Override
        public final void onError(String message) {
            owner.finish(slot, message, true);
        }

        @Override
        public final void onStatus(String message, boolean retryable) {
            owner.finish(slot, message, !retryable);
        }

        @Override
        public final void onJson(JSONObject event) {
            String type = event.optString("type");
            synchronized (owner.lock) {
                SpeechEventTracker tracker = slot.queue;
                tracker.onEvent(event);
                tracker.lastEventTime = owner.clock.getAsLong();
                if ("input_audio_buffer.speech_started".equals(type)) {
                    tracker.speaking = true;
                } else if ("input_audio_buffer.speech_stopped".equals(type)) {
                    tracker.speaking = false;
                    if (slot == owner.current) {
                        owner.pendingRequests++;
                    }
                }
            }
            if (owner.forwards(slot)) {
                owner.events.onJson(event);
            }
        }

        @Override
        public final void onNamedMessage(String itemId, String transcript) {
            synchronized (owner.lock) {
                if (slot == owner.current) {
                    owner.pendingRequests = Math.max(0, owner.pendingRequests - 1);
                }
            }
            if (owner.forwards(slot)) {
                owner.events.onNamedMessage(itemId, transcript);
            }
        }

        @Override
        public final void onFlaggedMessage(String itemId, String text, boolean done) {
            synchronized (owner.lock) {
                // A text-only item ends with its done event; an audio item ends with its audio.
                if (done && !owner.voice) {
                    slot.openItems.remove(itemId);
                } else if (!done) {
                    slot.openItems.add(itemId);
                }
            }
            if (owner.forwards(slot)) {
                owner.events.onFlaggedMessage(itemId, text, done);
            }
        }

        @Override
        public final void onBinary2(String itemId, byte[] audio) {
            synchronized (owner.lock) {
                slot.openItems.add(itemId);
            }
            if (owner.forwards(slot)) {
                owner.events.onBinary2(itemId, audio);
            }
        }

        @Override
        public final void onRemove(String itemId) {
            synchronized (owner.lock) {
                slot.openItems.remove(itemId);
            }
            if (owner.forwards(slot)) {
                owner.events.onRemove(itemId);
            }
        }

        @Override
        public final void onFlag(String text, boolean source) {
            if (owner.forwards(slot)) {
                owner.events.onFlag(text, source);
            }
        }

        @Override
        public final void onMessage(String message) {
            if (owner.forwards(slot)) {
                owner.events.onMessage(message);
            }
        }

        @Override
        public final void onReset() {
            if (owner.forwards(slot)) {
                owner.events.onReset();
            }
        }
    }
}
