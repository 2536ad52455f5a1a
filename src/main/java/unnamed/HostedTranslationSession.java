/*
 * Runs a hosted real-time translation session that keeps one WebSocket per component, either
 * "translation", "tts" or both, as described by a session JSON from the membership service. The
 * constructor validates the session, gateway URL, per-component tickets and component set, builds
 * a TranslationChannel per component, and then strips tickets from the caller's JSON; start()
 * opens the sockets. Inbound events go through handleMessage, which configures each channel,
 * streams transcripts and translated text to the listener, and feeds finished sentences through
 * ttsQueue to the tts channel one at a time. sendAudio pushes PCM to the translation channel, and
 * finish() begins an orderly close with a five-second timeout. shutdown() ends everything once and
 * bumps generation.
 */
package unnamed;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostedTranslationSession
implements AudioSink {
    /**
     * Shared by every session and built in the static block with an 8-second connect and write
     * timeout, no read timeout, a 15-second ping, and redirects and connection retries turned off.
     */
    public static final HttpClient DEFAULT_OPTIONS;
    public final SessionListener listener;
    public final SessionApiAdapter sessionContext;
    public final HttpClient client;
    public final ScheduledExecutorService scheduler;
    public final ConnectionConfig config;
    /**
     * True when the resolved output mode is "audio"; translation events are then handed to the
     * speech dispatcher instead of the text path in handleMessage.
     */
    public final boolean audioInput;
    /**
     * Keyed by component purpose in the order of the components array, so start() connects
     * channels in that order.
     */
    public final LinkedHashMap<String, TranslationChannel> channels = new LinkedHashMap();
    /**
     * Finished translations waiting to be spoken; handleMessage refuses to let it reach more than
     * 20 entries.
     */
    public final ArrayDeque<PendingText> ttsQueue = new ArrayDeque();
    /**
     * Text accumulated from deltas per item id until its done event arrives; at most 20 distinct
     * ids may be open at once.
     */
    public final HashMap<String, String> pendingText = new HashMap();
    /**
     * Ids whose final text was already delivered, so late events for them are dropped; more than
     * 20000 entries is a failure.
     */
    public final HashSet<String> completedIds = new HashSet();
    /**
     * Item ids whose completed transcript was already reported, which keeps onNamedMessage to one
     * call per item; capped at 20000.
     */
    public final HashSet<String> transcriptIds = new HashSet();
    public final FrameBuffers codec = new FrameBuffers(7);
    /**
     * Prebuilt session.update event with the glossary phrases, or null for an empty glossary; it
     * is sent each time the translation channel finishes configuring.
     */
    public final String glossaryUpdate;
    /**
     * Incremented by shutdown and captured when a ReconnectTask is created.
     */
    public int generation = 1;
    public boolean started;
    public boolean ready;
    public boolean closing;
    public boolean closed;
    public ScheduledFuture<?> closeTimeout;
    /**
     * True from sendNextText until the matching response.done arrives after the audio ended; it
     * limits the tts channel to one sentence in flight.
     */
    public boolean speaking;
    public boolean inputDone;
    public boolean audioDone;
    /**
     * Set by response.created while speaking and compared against the response id of every later
     * audio and done event.
     */
    public String responseId = "";
    /**
     * Item id of the sentence being spoken, used as the key for the listener's audio and remove
     * callbacks.
     */
    public String itemId = "";

    /**
     * Any failure, from validation, a missing JSON field or a bad timestamp, is turned into
     * MembershipException("HOSTED_CONNECTION_INVALID") after the scheduler is stopped, and the
     * finally block removes tickets from the caller's session JSON in every outcome.
     */
    public HostedTranslationSession(JSONObject session, MembershipApiClient membershipApiClient, String[][] glossary, SessionListener listener) throws MembershipException {
        this.listener = listener;
        this.sessionContext = new SessionApiAdapter(membershipApiClient);
        this.client = DEFAULT_OPTIONS;
        // Two worker threads run the setup timeouts, the close timeout and reconnects.
        this.scheduler = Executors.newScheduledThreadPool(2, new WorkerThreadFactory(0));
        long now = System.currentTimeMillis();
        try {
            MembershipApiClient.validateHostedSession(session);
            if (!"RESERVED".equals(session.optString("state")) && !"ACTIVE".equals(session.optString("state"))) {
                throw new IllegalArgumentException();
            }
            if (!"OFFICIAL_DELTA_CONFIRM_OVER_CAP".equals(session.optString("tail_billing_policy"))) {
                throw new IllegalArgumentException();
            }
            HostedTranslationSession.validateGatewayUrl(session.optString("gateway_url"));
            // Parsed from a serialized copy, so scrubbing tickets from the caller's object in the
            // finally block does not touch the config.
            this.config = ConnectionConfig.parse(new JSONObject(session.toString()), this.generation);
            JSONObject settings = (JSONObject)this.config.settings;
            this.audioInput = "audio".equals(TranslationRouteUtils.resolveOutputMode(session));
            // A PREVIEW purpose needs only "tts". Audio output with non-audio input needs
            // "translation,tts", and anything else needs just "translation". The sorted TreeSet
            // below joins in that same order, so components listed as [tts, translation] still
            // match "translation,tts".
            String expectedComponents = "PREVIEW".equals(settings.optString("purpose")) ? "tts" : ("audio".equals(settings.optString("output_mode")) && !this.audioInput ? "translation,tts" : "translation");
            TreeSet<String> components = new TreeSet<String>();
            for (int i = 0; i < ((JSONArray)this.config.components).length(); ++i) {
                JSONObject component = ((JSONArray)this.config.components).getJSONObject(i);
                String purpose = component.getString("purpose");
                // A purpose listed twice is rejected.
                if (!components.add(purpose)) {
                    throw new IllegalArgumentException();
                }
                // Each component must have exactly one usable ticket; its id and ticket go into
                // the channel.
                JSONObject connection = HostedTranslationSession.handleTicket(session, purpose, now);
                String model = component.getString("model");
                if ("translation".equals(purpose) && !FrameBuffers.isSupportedModel(model)) {
                    throw new IllegalArgumentException();
                }
                this.channels.put(purpose, new TranslationChannel(this, purpose, model, connection.getString("id"), connection.getString("ticket")));
            }
            // The set of components must equal the expected set exactly, with none missing and
            // none extra.
            if (!expectedComponents.equals(String.join((CharSequence)",", components))) {
                throw new IllegalArgumentException();
            }
            this.glossaryUpdate = HostedTranslationSession.buildGlossaryUpdate(glossary);
        }
        catch (Exception e) {
            this.scheduler.shutdownNow();
            throw new MembershipException("HOSTED_CONNECTION_INVALID", false);
        }
        finally {
            HostedTranslationSession.scrubTickets(session);
        }
    }

    /**
     * Handles a socket close. Events from a replaced socket or from a channel that already
     * finished are ignored. While a re-ticket is pending and the session is not closing, one
     * reconnect is scheduled. Any other close of a channel that is not awaiting a ticket ends the
     * session with HOSTED_CONNECTION_CLOSED.
     */
    public static void handleClosed(HostedTranslationSession session, TranslationChannel channel, WebSocketConnection socket) {
        synchronized (session) {
            if (!session.isActive(channel, socket) || channel.finished) {
                return;
            }
            if (!session.closing && channel.awaitingTicket) {
                ComponentAttempt attempt = channel.attempt;
                // reconnectScheduled keeps this to one ReconnectTask per attempt even if the close
                // is reported again.
                if (attempt.sent && !attempt.reconnectScheduled) {
                    attempt.reconnectScheduled = true;
                    int generation = session.generation;
                    session.scheduler.execute(new ReconnectTask(generation, 1, session, channel));
                    return;
                }
            }
            if (!channel.awaitingTicket) {
                session.shutdown("HOSTED_CONNECTION_CLOSED", true);
            }
        }
    }

    /**
     * Dispatches one server event by its type. Errors, session lifecycle events and the finished
     * marker are handled for any channel. Before a channel is configured, any other event fails.
     * After that, events are split by the channel's purpose into the translation path (speech
     * dispatch or text) and the tts path (response and audio events).
     */
    public static void handleMessage(HostedTranslationSession session, TranslationChannel channel, JSONObject message) throws JSONException {
        HashMap<String, String> pendingText = session.pendingText;
        ArrayDeque<PendingText> ttsQueue = session.ttsQueue;
        SessionListener listener = session.listener;
        LinkedHashMap<String, TranslationChannel> channels = session.channels;
        FrameBuffers codec = session.codec;
        String type = message.optString("type");
        // Any error other than the first provider-auth rejection, or any error while closing, ends
        // the session with HOSTED_CONNECTION_INTERRUPTED.
        if ("error".equals(type)) {
            JSONObject error = message.optJSONObject("error");
            String errorCode = error == null ? "" : error.optString("code");
            if (!session.closing) {
                ComponentAttempt attempt = channel.attempt;
                // A rejected provider ticket allows a single re-ticket attempt before the session is set up.
                if ("GATEWAY_PROVIDER_AUTH_REJECTED".equals(errorCode) && !attempt.closed && !attempt.finished && attempt.retryCount <= 0) {
                    attempt.sent = true;
                    // awaitingTicket makes handleClosed schedule a reconnect instead of shutting
                    // down, and it stops sendNextText from using this channel.
                    channel.awaitingTicket = true;
                    channel.configured = false;
                    if (attempt.sent && !attempt.acknowledged && attempt.retryCount <= 0) {
                        attempt.acknowledged = true;
                        attempt.retryCount = 1;
                        attempt.requestId = UUID.randomUUID().toString();
                        // Queued sentences, partial texts and codec state from the rejected
                        // connection are dropped before reconnecting.
                        ttsQueue.clear();
                        pendingText.clear();
                        codec.clearState();
                        if (channel.timeoutTask != null) {
                            channel.timeoutTask.cancel(false);
                        }
                        // The reconnected channel gets a fresh 11-second setup timeout, replacing
                        // the previous one.
                        channel.timeoutTask = session.scheduler.schedule(new SessionTimeoutTask(session, 0), 11L, TimeUnit.SECONDS);
                    } else {
                        // Fails with a fixed illegal-state message.
                        Failures.failIllegalState("\u5f53\u524d\u4e0d\u5141\u8bb8\u6362\u7968");
                    }
                    return;
                }
            }
            session.shutdown("HOSTED_CONNECTION_INTERRUPTED", true);
            return;
        }
        // Once the provider has created the session, attempt.finished blocks any further re-ticket
        // on an auth error.
        if ("session.created".equals(type)) {
            channel.attempt.finished = true;
            channel.attempt.acknowledged = false;
            return;
        }
        if ("session.updated".equals(type)) {
            // Each connection's configuration is checked only once; repeated updates are ignored.
            if (channel.configured) {
                return;
            }
            JSONObject settings = (JSONObject)session.config.settings;
            String purpose = channel.purpose;
            String model = channel.model;
            JSONObject sessionInfo = message.optJSONObject("session");
            if (sessionInfo == null) {
                Failures.failEmpty();
                return;
            }
            if ("translation".equals(purpose)) {
                JSONObject translation = sessionInfo.optJSONObject("translation");
                // One exact model name selects the newer event shape, with output_modalities and
                // nested audio.input/output.format; other models use modalities and flat
                // *_audio_format fields.
                boolean newProtocol = "qwen3.8-livetranslate-flash-realtime".equals(model);
                JSONArray modalities = sessionInfo.optJSONArray(newProtocol ? "output_modalities" : "modalities");
                JSONObject audio = sessionInfo.optJSONObject("audio");
                JSONObject input = audio == null ? null : audio.optJSONObject("input");
                JSONObject inputFormat = input == null ? null : input.optJSONObject("format");
                boolean audioOutput = "audio".equals(settings.optString("translation_output_mode"));
                JSONObject output = audio == null ? null : audio.optJSONObject("output");
                JSONObject outputFormat = output == null ? null : output.optJSONObject("format");
                // The translation session must match the target language. Modalities must number 2
                // (text and audio) with audio output, or 1 (text) without it. Input must be pcm at
                // 16000 Hz, and output pcm at 24000 Hz when audio is expected. For example,
                // text-only output on the newer protocol needs output_modalities ["text"] and
                // audio.input.format {type pcm, sample_rate 16000}.
                if (!FrameBuffers.isValidSessionUpdate(model, message) || translation == null || !settings.optString("target_language").equals(translation.optString("language")) || modalities == null || modalities.length() != (audioOutput ? 2 : 1) || !TranslationRouteUtils.arrayContains("text", modalities) || audioOutput && !TranslationRouteUtils.arrayContains("audio", modalities) || (newProtocol ? inputFormat == null || !"pcm".equals(inputFormat.optString("type")) || inputFormat.optInt("sample_rate") != 16000 : !"pcm".equals(sessionInfo.optString("input_audio_format"))) || audioOutput && (newProtocol ? outputFormat == null || !"pcm".equals(outputFormat.optString("type")) || outputFormat.optInt("sample_rate") != 24000 : !"pcm".equals(sessionInfo.optString("output_audio_format")))) {
                    Failures.failEmpty();
                    return;
                }
            } else if (!"session.updated".equals(message.optString("type")) || !settings.optString("voice").equals(sessionInfo.optString("voice")) || !"commit".equals(sessionInfo.optString("mode")) || !"pcm".equals(sessionInfo.optString("response_format")) || sessionInfo.optInt("sample_rate") != 24000) {
                Failures.failEmpty();
                return;
            }
            channel.configured = true;
            channel.attempt.finished = true;
            channel.attempt.acknowledged = false;
            if (channel.timeoutTask != null) {
                channel.timeoutTask.cancel(false);
            }
            if ("translation".equals(purpose) && session.glossaryUpdate != null) {
                // Because connect() resets configured, the glossary is sent again after a
                // reconnect.
                session.sendMessage(channel, session.glossaryUpdate);
            }
            // ready and onOpen fire once, when every channel passes ChannelPredicate(3) and the
            // session is not closing.
            if (!session.closing && !session.ready && channels.values().stream().allMatch(new ChannelPredicate(3))) {
                session.ready = true;
                listener.onOpen();
            }
        } else if ("session.finished".equals(type)) {
            // A finish the client did not ask for is treated as a closed connection. During
            // finish(), the translation channel finishing marks input done so the tts channel can
            // be finished, and the session closes normally once every channel passes
            // ChannelPredicate(4).
            channel.finished = true;
            if (!session.closing) {
                session.shutdown("HOSTED_CONNECTION_CLOSED", true);
                return;
            }
            if ("translation".equals(channel.purpose)) {
                session.inputDone = true;
                session.maybeFinishTts();
            }
            if (channels.values().stream().allMatch(new ChannelPredicate(4))) {
                session.shutdown("", false);
            }
        } else if (!channel.configured) {
            Failures.failEmpty();
        } else if ("translation".equals(channel.purpose)) {
            // With audio input, translation events go through the speech dispatcher; error events
            // and any response.done whose status is not "completed" fail.
            if (session.audioInput) {
                if (FrameBuffers.isErrorEvent(message)) {
                    Failures.failEmpty();
                    return;
                }
                RealtimeSpeechSession.dispatchServerEvent(codec, listener, message, new SpeechEventCallback(0));
                if ("response.done".equals(type) && !"completed".equals(message.getJSONObject("response").optString("status"))) {
                    Failures.failEmpty();
                }
                return;
            }
            // In text mode, audio events on the translation channel are not expected.
            if (type.startsWith("response.audio")) {
                Failures.failEmpty();
                return;
            }
            if (type.startsWith("conversation.item.input_audio_transcription.")) {
                if (type.endsWith(".failed")) {
                    Failures.failEmpty();
                    return;
                }
                // A null result means there is nothing to show for this event yet.
                String transcript = codec.mergeTranscript(message);
                if (transcript == null) {
                    return;
                }
                listener.onFlag(transcript, true);
                if (type.endsWith(".completed") && session.transcriptIds.add(message.optString("item_id"))) {
                    if (session.transcriptIds.size() > 20000) {
                        Failures.failEmpty();
                        return;
                    }
                    listener.onNamedMessage(message.optString("item_id"), transcript);
                }
            } else if ("response.text.text".equals(type) || "response.text.delta".equals(type) || "response.text.done".equals(type)) {
                // The text id is item_id, falling back to response_id, and it must be 1 to 160
                // characters long.
                String textId = message.optString("item_id", message.optString("response_id"));
                if (textId.isEmpty() || textId.length() > 160) {
                    Failures.failEmpty();
                    return;
                }
                if (session.completedIds.contains(textId)) {
                    return;
                }
                boolean delta = "response.text.delta".equals(type);
                if (delta) {
                    FrameBuffers.checkTranscriptionIds(textId, message);
                }
                // A delta is appended to the pending text, while text and done events carry the
                // full text. Past 4000 characters the session ends; for example, 3990 pending plus
                // a 20-character delta gives 4010.
                String text = delta ? pendingText.getOrDefault(textId, "") + message.getString("delta") : message.optString("text");
                if (text.length() > 4000) {
                    session.shutdown("HOSTED_TRANSLATION_TOO_LONG", true);
                    return;
                }
                if ("response.text.done".equals(type)) {
                    // A done event with empty text falls back to the text accumulated from deltas.
                    String finalText = text.isEmpty() ? pendingText.getOrDefault(textId, "") : text;
                    pendingText.remove(textId);
                    session.completedIds.add(textId);
                    if (session.completedIds.size() > 20000) {
                        Failures.failEmpty();
                        return;
                    }
                    listener.onFlag(finalText, false);
                    listener.onFlaggedMessage(textId, finalText, true);
                    // A sentence is queued for speech only when a tts channel exists, the text is
                    // not blank, and no channel passes ChannelPredicate(1); a full queue of 20
                    // ends the session with HOSTED_BACKPRESSURE.
                    if (channels.containsKey("tts") && !finalText.trim().isEmpty() && !channels.values().stream().anyMatch(new ChannelPredicate(1))) {
                        if (ttsQueue.size() >= 20) {
                            session.shutdown("HOSTED_BACKPRESSURE", true);
                            return;
                        }
                        ttsQueue.add(new PendingText(textId, finalText));
                        session.sendNextText();
                    }
                } else {
                    // New ids are refused once 20 are pending; ids already pending can keep
                    // growing.
                    if (!pendingText.containsKey(textId) && pendingText.size() >= 20) {
                        Failures.failEmpty();
                        return;
                    }
                    pendingText.put(textId, text);
                    // Delta display keeps only the last 2000 characters, so 2500 accumulated
                    // characters show characters 500 to 2499; text events are displayed through
                    // extractText.
                    String shownText = delta ? (text.length() <= 2000 ? text : text.substring(text.length() - 2000)) : FrameBuffers.extractText(message);
                    listener.onFlag(shownText, false);
                    listener.onFlaggedMessage(textId, shownText, false);
                }
            } else if ("response.done".equals(type)) {
                if (!"completed".equals(message.getJSONObject("response").optString("status"))) {
                    Failures.failEmpty();
                }
            }
        } else if ("response.created".equals(type)) {
            // A response is accepted only while a sentence is being spoken and no response id is
            // recorded yet.
            if (!session.speaking || !session.responseId.isEmpty()) {
                Failures.failEmpty();
            } else {
                session.responseId = message.getJSONObject("response").getString("id");
            }
        } else if ("response.audio.delta".equals(type) || "response.audio.done".equals(type)) {
            // Audio must belong to the recorded response of the current sentence; otherwise a
            // fixed status message is reported and the session fails.
            if (!session.speaking || session.responseId.isEmpty() || session.itemId.isEmpty() || !session.responseId.equals(message.optString("response_id"))) {
                listener.onStatus("\u6258\u7ba1\u8bd1\u58f0\u4e0e\u5f53\u524d\u8bed\u53e5\u4e0d\u5339\u914d");
                Failures.failEmpty();
                return;
            }
            byte[] audio = codec.decodeAudioDelta(message);
            if (audio != null) {
                listener.onBinary2(session.itemId, audio);
            }
            // onRemove fires once per sentence, on the first audio.done.
            if ("response.audio.done".equals(type) && !session.audioDone) {
                session.audioDone = true;
                listener.onRemove(session.itemId);
            }
        } else if ("response.done".equals(type)) {
            JSONObject response = message.getJSONObject("response");
            // The sentence completes only for the recorded response with status "completed" after
            // its audio ended. The speaking state is then cleared, the next queued sentence is
            // sent, and the tts channel may be finished.
            if (!session.speaking || session.responseId.isEmpty() || !session.responseId.equals(response.optString("id")) || !"completed".equals(response.optString("status"))) {
                Failures.failEmpty();
            } else if (session.audioDone) {
                session.speaking = false;
                session.responseId = "";
                session.itemId = "";
                session.sendNextText();
                session.maybeFinishTts();
            } else {
                listener.onStatus("\u6258\u7ba1\u8bd1\u58f0\u7f3a\u5c11\u5f53\u524d\u53e5\u7684\u7ed3\u675f\u6807\u8bb0");
                Failures.failEmpty();
            }
        }
    }

    /**
     * Rejects audio when the session is closed, closing or not ready, or has no translation
     * channel, and also when the chunk is empty, over 131072 bytes, or of odd length (16-bit
     * samples). It returns true without sending when any channel passes ChannelPredicate(5) or the
     * translation channel is not configured, as during a re-ticket. A full 131072-byte chunk
     * becomes 174764 Base64 characters, under sendMessage's 196608-byte limit.
     */
    @Override
    public synchronized boolean sendAudio(byte[] audio) {
        TranslationChannel channel;
        if (this.closed || this.closing || (channel = this.channels.get("translation")) == null || !this.ready || audio.length == 0 || audio.length > 131072 || (1 & audio.length) != 0) {
            return false;
        }
        if (this.channels.values().stream().anyMatch(new ChannelPredicate(5))) {
            return true;
        }
        if (!channel.configured) {
            return true;
        }
        WebSocketConnection socket = channel.socket;
        long queued;
        // The queue size is read under the socket's own lock.
        synchronized (socket) {
            queued = socket.queueSize;
        }
        // Above 48000 in socket.queueSize the session ends instead of queuing more audio.
        if (queued > 48000L) {
            this.shutdown("HOSTED_BACKPRESSURE", true);
            return false;
        }
        try {
            return this.sendMessage(channel, FrameBuffers.newEvent("input_audio_buffer.append").put("audio", Base64.getEncoder().encodeToString(audio)).toString());
        }
        catch (JSONException e) {
            this.shutdown("HOSTED_PROTOCOL_INVALID", true);
            return false;
        }
    }

    /**
     * Ends the session at once with onClose, skipping the finish handshake.
     */
    @Override
    public synchronized void close() {
        if (!this.closed) {
            this.shutdown("", false);
        }
    }

    /**
     * Starts an orderly close. Re-ticketing is blocked and a five-second SessionTimeoutTask is
     * armed. A session that never started, or one in which a channel passes ChannelPredicate(2),
     * closes immediately. Otherwise session.finish goes to the translation channel, and the
     * session.finished events that follow drive the rest of the close. Without a translation
     * channel, the tts channel is finished directly.
     */
    @Override
    public synchronized void finish() {
        if (this.closed || this.closing) {
            return;
        }
        this.closing = true;
        for (TranslationChannel channel : this.channels.values()) {
            channel.attempt.closed = true;
        }
        this.closeTimeout = this.scheduler.schedule(new SessionTimeoutTask(this, 1), 5L, TimeUnit.SECONDS);
        if (!this.started || this.channels.values().stream().anyMatch(new ChannelPredicate(2))) {
            this.shutdown("", false);
            return;
        }
        try {
            TranslationChannel channel = this.channels.get("translation");
            if (channel != null) {
                this.sendMessage(channel, FrameBuffers.newEvent("session.finish").toString());
            } else {
                this.inputDone = true;
                this.maybeFinishTts();
            }
        }
        catch (JSONException e) {
            this.shutdown("HOSTED_PROTOCOL_INVALID", true);
        }
    }

    /**
     * A channel's socket is replaced on every connect, so callbacks from an older socket fail this
     * check.
     */
    public boolean isActive(TranslationChannel channel, WebSocketConnection socket) {
        return !this.closed && channel.socket == socket;
    }

    /**
     * Opens a new socket for the channel, resetting its configured and ticket flags and replacing
     * its 11-second setup timeout; a RuntimeException while opening ends the session with
     * HOSTED_CONNECTION_INTERRUPTED.
     */
    public void connect(TranslationChannel channel) {
        if (this.closed || this.closing) {
            return;
        }
        channel.configured = false;
        channel.awaitingTicket = false;
        if (channel.timeoutTask != null) {
            channel.timeoutTask.cancel(false);
        }
        channel.timeoutTask = this.scheduler.schedule(new SessionTimeoutTask(this, 0), 11L, TimeUnit.SECONDS);
        try {
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.url(this.config.gatewayUrl);
            channel.socket = this.client.newWebSocket(new HttpRequest(requestBuilder), new HostedSocketListener(0, this, channel));
        }
        catch (RuntimeException e) {
            this.shutdown("HOSTED_CONNECTION_INTERRUPTED", true);
        }
    }

    /**
     * The tts channel is finished only after finish() was called, translation input is done, no
     * sentence is playing and the queue is empty. It is called after translation finishes and
     * after each sentence completes, so whichever comes last triggers it.
     */
    public void maybeFinishTts() throws JSONException {
        TranslationChannel channel = this.channels.get("tts");
        if (this.closing && this.inputDone && !this.speaking && this.ttsQueue.isEmpty() && channel != null && !channel.finished) {
            this.sendMessage(channel, FrameBuffers.newEvent("session.finish").toString());
        }
    }

    /**
     * Takes the oldest queued sentence only when the tts channel is configured, not awaiting a
     * ticket and idle. It sends append and then commit, and commit goes out only if append was
     * accepted.
     */
    public void sendNextText() throws JSONException {
        TranslationChannel channel;
        if (this.closed || (channel = this.channels.get("tts")) == null || !channel.configured || channel.awaitingTicket || this.speaking || this.ttsQueue.isEmpty()) {
            return;
        }
        PendingText next = this.ttsQueue.removeFirst();
        this.speaking = true;
        this.itemId = next.itemId;
        this.audioDone = false;
        if (this.sendMessage(channel, FrameBuffers.newEvent("input_text_buffer.append").put("text", next.text).toString())) {
            this.sendMessage(channel, FrameBuffers.newEvent("input_text_buffer.commit").toString());
        }
    }

    /**
     * Any message over 196608 UTF-8 bytes, or a channel without a socket, ends the session with
     * HOSTED_BACKPRESSURE. Sizes are counted in UTF-8 bytes, so a CJK character counts as 3.
     */
    public boolean sendMessage(TranslationChannel channel, String text) {
        boolean overLimit;
        if (this.closed) {
            return false;
        }
        if (channel.socket == null || text.getBytes(StandardCharsets.UTF_8).length > 196608) {
            this.shutdown("HOSTED_BACKPRESSURE", true);
            return false;
        }
        WebSocketConnection socket = channel.socket;
        synchronized (socket) {
            // Also refused when socket.queueSize plus the message size would exceed 0x100000 (1048576)
            // bytes.
            overLimit = socket.queueSize + (long)text.getBytes(StandardCharsets.UTF_8).length > 0x100000L;
        }
        if (overLimit || !channel.socket.send(text)) {
            this.shutdown("HOSTED_BACKPRESSURE", true);
            return false;
        }
        return true;
    }

    /**
     * Runs only once per session and does nothing after shutdown; it connects every channel in map
     * order.
     */
    public synchronized void start() {
        if (this.started || this.closed) {
            return;
        }
        this.started = true;
        for (TranslationChannel channel : this.channels.values()) {
            this.connect(channel);
        }
    }

    /**
     * Only the first call has any effect. It bumps generation, cancels all timers, clears every
     * buffer and id set, cancels each socket and stops the scheduler, so no timeout or reconnect
     * runs afterwards. It then reports exactly one of onError(errorCode) or onClose.
     */
    public void shutdown(String errorCode, boolean failed) {
        if (this.closed) {
            return;
        }
        this.closed = true;
        ++this.generation;
        if (this.closeTimeout != null) {
            this.closeTimeout.cancel(false);
        }
        this.ttsQueue.clear();
        this.pendingText.clear();
        this.completedIds.clear();
        this.transcriptIds.clear();
        this.codec.clearState();
        for (TranslationChannel channel : this.channels.values()) {
            channel.messageText = "";
            channel.attempt.closed = true;
            if (channel.timeoutTask != null) {
                channel.timeoutTask.cancel(false);
            }
            if (channel.socket == null) continue;
            channel.socket.cancel();
        }
        this.scheduler.shutdownNow();
        if (failed) {
            this.listener.onError(errorCode);
        } else {
            this.listener.onClose();
        }
    }

    /**
     * Scans connections for this component that carry a non-empty ticket. The first one must be
     * RESERVED, match 43 characters of [A-Za-z0-9_-] and expire after now. An invalid first entry,
     * or any second ticketed entry for the same component, fails with HOSTED_TICKET_UNAVAILABLE,
     * and entries without a ticket are skipped.
     */
    public static JSONObject handleTicket(JSONObject session, String purpose, long now) throws JSONException {
        JSONObject found = null;
        JSONArray connections = session.getJSONArray("connections");
        for (int i = 0; i < connections.length(); ++i) {
            JSONObject connection = connections.getJSONObject(i);
            if (!purpose.equals(connection.optString("component")) || connection.optString("ticket").isEmpty()) continue;
            if (found == null && "RESERVED".equals(connection.optString("state")) && connection.optString("ticket").matches("[A-Za-z0-9_-]{43}") && Instant.parse(connection.optString("ticket_expires_at")).toEpochMilli() > now) {
                found = connection;
                continue;
            }
            Failures.failIllegalArgument("HOSTED_TICKET_UNAVAILABLE");
            return null;
        }
        if (found == null) {
            Failures.failIllegalArgument("HOSTED_TICKET_UNAVAILABLE");
            return null;
        }
        return found;
    }

    /**
     * Tolerates a null session, a missing connections array and non-object entries.
     */
    public static void scrubTickets(JSONObject session) {
        JSONArray connections = session == null ? null : session.optJSONArray("connections");
        if (connections != null) {
            for (int i = 0; i < connections.length(); ++i) {
                JSONObject connection = connections.optJSONObject(i);
                if (connection == null) continue;
                connection.remove("ticket");
            }
        }
    }

    /**
     * Returns null for an empty glossary, so no update is sent. More than 1000 entries, or any
     * entry that is not a pair of non-blank strings of at most 256 characters, fails. A repeated
     * source term overwrites the earlier one in phrases. The finished event must fit the same
     * 196608-byte limit that sendMessage enforces.
     */
    public static String buildGlossaryUpdate(String[][] glossary) throws JSONException {
        if (glossary.length == 0) {
            return null;
        }
        if (glossary.length > 1000) {
            Failures.failEmpty();
            return null;
        }
        JSONObject phrases = new JSONObject();
        for (String[] entry : glossary) {
            if (entry == null || entry.length != 2 || entry[0] == null || entry[1] == null || entry[0].trim().isEmpty() || entry[1].trim().isEmpty() || entry[0].length() > 256 || entry[1].length() > 256) {
                Failures.failEmpty();
                return null;
            }
            phrases.put(entry[0], entry[1]);
        }
        String update = FrameBuffers.newEvent("session.update").put("session", new JSONObject().put("translation", new JSONObject().put("corpus", new JSONObject().put("phrases", phrases)))).toString();
        if (update.getBytes(StandardCharsets.UTF_8).length > 196608) {
            Failures.failEmpty();
            return null;
        }
        return update;
    }

    /**
     * Accepts only wss with a host and the raw path exactly /hosted, with no user info, query or
     * fragment. The port must not be 0 or above 65535, and the authority must not end in an empty
     * ":" port; an absent port reads as -1 and passes. The rejection thrown inside the try is
     * caught too, so every failure, URI syntax errors included, reports HOSTED_GATEWAY_INVALID.
     */
    public static void validateGatewayUrl(String url) {
        try {
            URI uri = new URI(url);
            if (!"wss".equals(uri.getScheme()) || uri.getHost() == null || !"/hosted".equals(uri.getRawPath()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65535 || uri.getRawAuthority().endsWith(":")) {
                throw new IllegalArgumentException();
            }
        }
        catch (Exception e) {
            Failures.failIllegalArgument("HOSTED_GATEWAY_INVALID");
        }
    }

    static {
        // A zero read timeout keeps the long-lived socket open between events while pings run
        // every 15 seconds. Redirects and retries are off, so the client neither follows a
        // redirect away from the validated gateway nor silently reconnects.
        HttpClientConfig builder = new HttpClientConfig();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.writeTimeoutMillis = HttpUtil.checkDuration("timeout", 8L, unit);
        builder.pingIntervalMillis = HttpUtil.checkDuration("interval", 15L, unit);
        builder.followRedirects = false;
        builder.followSslRedirects = false;
        builder.retryOnConnectionFailure = false;
        DEFAULT_OPTIONS = new HttpClient(builder);
    }
}
