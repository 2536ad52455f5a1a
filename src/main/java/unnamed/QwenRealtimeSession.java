package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * A Qwen LiveTranslate session that can change its corpus without stopping: the current slot's
 * RealtimeSpeechSession takes the microphone audio, and a vocabulary switch opens a pending slot
 * with the new hotwords that takes over as soon as the server accepted it. The old slot then
 * finishes and its last results still reach the listener. lock guards current, pending and the
 * counters; the service reads them under it.
 */
public final class QwenRealtimeSession implements AudioSink {
    public final Object lock = new Object();
    public final LongSupplier clock = SystemClock::elapsedRealtime;
    public final String region;
    public final String workspaceId;
    public final String apiKey;
    public final String language;
    public final boolean voice;
    public final JSONObject options;
    public final StreamListener events;
    public SessionSlot current;
    public SessionSlot pending;
    public SessionSlot retiring;
    public boolean closed;
    public boolean closing;
    /** Speech segments of the current slot still waiting for their transcription. */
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
        SessionSlot first = new SessionSlot(slotCounter += 1L);
        first.startPosition = 0L;
        current = first;
        first.session = new RealtimeSpeechSession(region, workspaceId, apiKey, language, voice, options, hotwords,
                new SlotListener(this, first));
    }

    /** The host is not speaking on the slot. */
    public static boolean isIdle(SessionSlot slot) {
        return !slot.speaking;
    }

    /** Translated text or audio of the slot is still arriving. */
    public static boolean hasPendingOutput(SessionSlot slot) {
        return !slot.openItems.isEmpty();
    }

    /** Connects the reserved pending slot with the new hotwords; it takes over once ready. */
    public final void openSlot(SessionSlot slot, String[][] hotwords) {
        slot.session = new RealtimeSpeechSession(region, workspaceId, apiKey, language, voice, options, hotwords,
                new SlotListener(this, slot));
    }

    /** Drops a slot that will never take over, closes its connection and reports why. */
    public final void abandonSlot(SessionSlot slot, String message) {
        if (slot == null) {
            return;
        }
        RealtimeSpeechSession session = slot.session;
        if (session != null) {
            session.close();
        }
        SubtitleRequest callback = slot.callback;
        slot.callback = null;
        if (callback != null) {
            callback.dispatch(message, false);
        }
    }

    @Override
    public final boolean sendAudio(byte[] audio) {
        SessionSlot slot;
        synchronized (lock) {
            if (closed || closing) {
                return false;
            }
            slot = current;
        }
        slot.audioCursor.advance(audio.length, clock.getAsLong());
        return slot.session.sendAudio(audio);
    }

    @Override
    public final void finish() {
        SessionSlot slot;
        SessionSlot waiting;
        synchronized (lock) {
            if (closed || closing) {
                return;
            }
            closing = true;
            slot = current;
            waiting = pending;
            pending = null;
        }
        abandonSlot(waiting, "同传正在停止，词料未切换");
        slot.session.finish();
    }

    @Override
    public final void close() {
        SessionSlot slot;
        SessionSlot waiting;
        SessionSlot old;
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
        }
        abandonSlot(waiting, "同传已停止，词料未切换");
        if (old != null) {
            old.session.close();
        }
        slot.session.close();
    }

    /** The pending slot was accepted: it becomes current and the old one finishes. */
    public final void promote(SessionSlot slot) {
        SessionSlot old;
        synchronized (lock) {
            if (closed || closing || slot != pending) {
                return;
            }
            old = current;
            current = slot;
            pending = null;
            retiring = old;
            pendingRequests = 0;
        }
        old.session.finish();
        SubtitleRequest callback = slot.callback;
        slot.callback = null;
        if (callback != null) {
            callback.dispatch("新词料已生效，同传继续", true);
        }
    }

    /** Whether events of the slot reach the listener: the current slot and the finishing old one. */
    public final boolean forwards(SessionSlot slot) {
        synchronized (lock) {
            return slot == current || slot == retiring;
        }
    }

    /** Tracks one slot's speech and output, promotes a ready pending slot, and forwards the rest. */
    public static final class SlotListener implements StreamListener {
        public final QwenRealtimeSession owner;
        public final SessionSlot slot;

        public SlotListener(QwenRealtimeSession owner, SessionSlot slot) {
            this.owner = owner;
            this.slot = slot;
        }

        @Override
        public final void onOpen() {
            slot.ready = true;
            if (owner.forwards(slot)) {
                owner.events.onOpen();
            } else {
                owner.promote(slot);
            }
        }

        @Override
        public final void onClose() {
            QwenRealtimeSession owner = this.owner;
            boolean abandoned;
            boolean last;
            synchronized (owner.lock) {
                abandoned = slot == owner.pending;
                if (abandoned) {
                    owner.pending = null;
                }
                if (slot == owner.retiring) {
                    owner.retiring = null;
                }
                last = slot == owner.current;
            }
            if (abandoned) {
                owner.abandonSlot(slot, "新词料会话已结束，原会话保留");
            } else if (last) {
                owner.events.onClose();
            }
        }

        @Override
        public final void onError(String message) {
            onStatus(message, false);
        }

        @Override
        public final void onStatus(String message, boolean retryable) {
            QwenRealtimeSession owner = this.owner;
            boolean abandoned;
            synchronized (owner.lock) {
                abandoned = slot == owner.pending;
                if (abandoned) {
                    owner.pending = null;
                }
            }
            if (abandoned) {
                owner.abandonSlot(slot, "新词料会话未能建立，已保留原会话");
            } else if (owner.forwards(slot)) {
                owner.events.onStatus(message, retryable);
            }
        }

        @Override
        public final void onJson(JSONObject event) {
            String type = event.optString("type");
            synchronized (owner.lock) {
                if ("input_audio_buffer.speech_started".equals(type)) {
                    slot.speaking = true;
                } else if ("input_audio_buffer.speech_stopped".equals(type)) {
                    slot.speaking = false;
                    slot.pendingTranscripts++;
                    if (slot == owner.current) {
                        owner.pendingRequests = slot.pendingTranscripts;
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
                slot.pendingTranscripts = Math.max(0, slot.pendingTranscripts - 1);
                if (slot == owner.current) {
                    owner.pendingRequests = slot.pendingTranscripts;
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
