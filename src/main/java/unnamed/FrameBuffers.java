/*
 * Holds three untyped slots whose meaning is chosen by kind, which the constructor that ran sets,
 * so each method only works on instances built for its kind. The default int constructor backs the
 * realtime translation helpers: mergeTranscript, decodeAudioDelta and clearState share a map of
 * partial transcripts and two sets of finished keys under the instance lock. Kind 10 pairs two
 * priority queues drained by take, and kinds 1 and 3 act as a ConnectionHandle over a sink and
 * source. Kind 0 keeps a Context plus caches for reflective initializer startup. Static helpers
 * build, check and classify realtime session JSON events.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;
import android.widget.Button;
import android.widget.TextView;

import com.dorneto.livetranslator.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import okhttp3.internal.platform.PlatformInitializer;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FrameBuffers implements ConnectionHandle {

    public static volatile FrameBuffers instance;
    public static final Object lock;
    /**
     * Selects the layout of store, pending and state; the casts in each method assume the matching
     * constructor built the instance.
     */
    public final int kind;
    public final Object store;
    public final Object pending;
    public Object state;

    static {
        lock = new Object();
    }

    public FrameBuffers(int quality) {
        this.kind = quality;
        // Kind 8 gets three one-element int arrays, kind 10 two comparator-ordered queues and a
        // flag, and any other value the map and two insertion-ordered sets used by the transcript
        // and audio methods.
        switch (kind) {
            case 8:
                int[] areas = new int[1];
                this.store = areas;
                areas[0] = 0;
                int[] area = new int[1];
                this.pending = area;
                area[0] = 0;
                int[] ints = new int[1];
                this.state = ints;
                ints[0] = 0;
                break;
            case 10:
                CombiningFunction compareScores = new CombiningFunction(5);
                ScoreComparator comparator = new ScoreComparator(compareScores, 0);
                // The 400 and 200 are initial capacities only; a PriorityBlockingQueue grows
                // without bound.
                this.store = new PriorityBlockingQueue(400, comparator);
                CombiningFunction compareScores1 = new CombiningFunction(6);
                ScoreComparator comparator1 = new ScoreComparator(compareScores1, 1);
                this.pending = new PriorityBlockingQueue(200, comparator1);
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                this.state = atomicBoolean;
                break;
            default:
                LinkedHashSet activityScope = new LinkedHashSet();
                this.pending = activityScope;

                HashMap cloud = new HashMap();
                this.store = cloud;

                LinkedHashSet mediaScope = new LinkedHashSet();
                this.state = mediaScope;
        }
    }

    public FrameBuffers(Object store, Object pending, Object state, int kind) {
        this.kind = kind;
        this.store = store;
        this.pending = pending;
        this.state = state;
    }

    /**
     * Kind 0 keeps the application context rather than the passed one; pending collects discovered
     * initializer classes and store caches the finished ones.
     */
    public FrameBuffers(Context context) {
        this.kind = 0;
        this.state = context.getApplicationContext();
        this.pending = new HashSet();

        HashMap components = new HashMap();
        this.store = components;
    }

    /**
     * Kind 3 wraps the exchange connection's sink and source with a length of -1, and keeps the
     * exchange in state so cancel can reach its codec.
     */
    public FrameBuffers(ExchangeCodec request) {
        this.kind = 3;
        this.state = request;

        RequestCodec client = request.codec;
        this.store = new FixedLengthSink(request, client.connection().getSink(), -1L, true);

        client = request.codec;
        this.pending = new CountingSource(request, client.connection().getSource(), -1L, true);
    }

    /**
     * Kind 5 only null-checks input and does not store it; pending wraps this instance.
     */
    public FrameBuffers(Matcher kind, CharSequence input) {
        this.kind = 5;
        this.store = kind;

        Objects.requireNonNull(input);
        this.pending = new MatchGroups(this);
    }

    public FrameBuffers(ProductKnowledgeUi behaviors, TextView activeMenu, Button index) {
        this.kind = 4;
        this.state = behaviors;
        this.store = activeMenu;
        this.pending = index;
    }

    /**
     * Kind 1 wraps an existing handle's source and sink in a reader and a buffered sink, failing
     * with NullPointerException if either is null.
     */
    public FrameBuffers(ConnectionHandle route) {
        this.kind = 1;
        this.store = route;

        ByteSource source = route.getSource();
        Objects.requireNonNull(source);
        this.pending = new ByteSourceReader(source);

        Sink sink = route.getSink();
        Objects.requireNonNull(sink);
        this.state = new BufferedSink(sink);
    }

    /** Kind 10: the first frame queue, taken from before the second. */
    public PriorityBlockingQueue<Frame> getPriority() {
        return (PriorityBlockingQueue<Frame>) store;
    }

    /** Kind 10: the second frame queue. */
    public PriorityBlockingQueue<Frame> getNormal() {
        return (PriorityBlockingQueue<Frame>) pending;
    }

    /** Kind 10: set once the queues stop taking frames. */
    public AtomicBoolean getClosed() {
        return (AtomicBoolean) state;
    }

    /** Kind 10: blocks until either queue holds a frame; the first queue goes first. */
    public Frame take() throws InterruptedException {
        // Polls the first queue without waiting, then waits up to 10 ms on the second, so a frame
        // arriving in the first queue is picked up within about 10 ms even while the second stays
        // empty. Only a non-null frame is returned; an interrupt during the timed poll ends the
        // loop with InterruptedException.
        while (true) {
            Frame item = getPriority().poll();
            if (item == null) {
                item = getNormal().poll(10L, TimeUnit.MILLISECONDS);
            }
            if (item != null) {
                return item;
            }
        }
    }

    /** Kind 1 over the upgraded exchange's connection, detached from the call for WebSocket frames. */
    public FrameBuffers(Exchange upgraded) throws java.net.SocketException {
        this(upgraded.cancelHandle.exchangeCodec.detachStream());
    }

    @Override
    public Sink getSink() {
        // Kind 1 returns the buffered sink from state; every other kind is treated as kind 3 and
        // casts store.
        switch (kind) {
            default:
                return (FixedLengthSink) store;
            case 1:
                return (BufferedSink) state;
        }
    }

    @Override
    public ByteSource getSource() {
        switch (kind) {
            default:
                return (CountingSource) pending;
            case 1:
                return (ByteSourceReader) pending;
        }
    }

    @Override
    public void cancel() {
        // Kind 1 forwards to the wrapped handle; other kinds cancel the codec of the exchange held
        // in state.
        switch (kind) {
            default:
                ((ExchangeCodec) state).codec.cancel();
                break;
            case 1:
                ((ConnectionHandle) store).cancel();
                break;
        }
    }

    /**
     * Accepts a server acknowledgement only when the model is one of the three supported ids, the
     * event type is session.updated and turn detection of type server_vad is present.
     */
    public static boolean isValidSessionUpdate(String model, JSONObject sanitizedConfig) {
        JSONObject session = sanitizedConfig.optJSONObject("session");
        if (session == null || !isSupportedModel(model)) {
            return false;
        }
        String sessionModel = session.optString("model");
        // The dated 3.5 id needs the session to echo it exactly, even without a model field,
        // because optString then yields an empty string.
        if ("qwen3.5-livetranslate-flash-realtime-2026-05-19".equals(model)
                && !model.equals(sessionModel)) {
            return false;
        }
        // Otherwise a differing model is rejected, except that an undated 3.5 request may be
        // answered with the dated 3.5 id; a missing model field passes here.
        if (session.has("model")
                && !model.equals(sessionModel)
                && !("qwen3.5-livetranslate-flash-realtime".equals(model)
                && "qwen3.5-livetranslate-flash-realtime-2026-05-19".equals(sessionModel))) {
            return false;
        }
        JSONObject audio = session.optJSONObject("audio");
        JSONObject input = audio == null ? null : audio.optJSONObject("input");
        // The 3.8 model reports turn detection under audio.input, the others at the top level of
        // session.
        JSONObject turnDetection = "qwen3.8-livetranslate-flash-realtime".equals(model)
                ? (input == null ? null : input.optJSONObject("turn_detection"))
                : session.optJSONObject("turn_detection");
        return "session.updated".equals(sanitizedConfig.optString("type"))
                && turnDetection != null
                && "server_vad".equals(turnDetection.optString("type"));
    }

    public static boolean isSupportedModel(String model) {
        return "qwen3.8-livetranslate-flash-realtime".equals(model)
                || "qwen3.5-livetranslate-flash-realtime".equals(model)
                || "qwen3.5-livetranslate-flash-realtime-2026-05-19".equals(model);
    }

    /**
     * The region must be one of the two listed, and the workspace must be 1 to 63 letters, digits
     * and hyphens, not starting with a hyphen. Any other input reports an error and returns null.
     * The URL always names the 3.8 model.
     */
    public static String buildRealtimeUrl(String region, String workspace) {
        if (!"cn-beijing".equals(region) && !"ap-southeast-1".equals(region)
                || workspace == null || !workspace.matches("[A-Za-z0-9][A-Za-z0-9-]{0,62}")) {
            ErrorLogger.reportError("请检查千问区域和业务空间");
            return null;
        }
        return "wss://" + workspace + "." + region + ".maas.aliyuncs.com"
                + "/api-ws/v1/realtime?model=qwen3.8-livetranslate-flash-realtime";
    }

    public static JSONObject newEvent(String type) throws JSONException {
        // Each event gets a fresh random UUID as its event_id.
        return new JSONObject().put("event_id", UUID.randomUUID().toString()).put("type", type);
    }

    public static boolean isErrorEvent(JSONObject event) {
        String type = event.optString("type");
        // Because && binds tighter than ||, an empty type counts as an error only when the object
        // has exactly the three keys code, message and request_id; the type error, or any type
        // ending in .failed, counts on its own.
        return "error".equals(type) || type.endsWith(".failed") || type.isEmpty()
                && event.length() == 3
                && event.has("code") && event.has("message") && event.has("request_id");
    }

    /**
     * Reports and returns null when the target language is unsupported, when speech is asked for a
     * language without speech output, or when the silence setting is outside 200 to 6000 ms; the
     * setting defaults to 1000 when config is null or lacks the key.
     */
    public static JSONObject buildSessionUpdate(String target, boolean audio,
                                                JSONObject config, String[][] glossary) {
        try {
            if (!ProviderCatalog.supportsTargetLanguage("qwen", target)) {
                ErrorLogger.reportError("不支持的目标语言");
                return null;
            }
            if (audio && !ProviderCatalog.supportsSpeechOutput("qwen", target)) {
                ErrorLogger.reportError("该语言不支持译音，请选择仅字幕");
                return null;
            }
            int silenceDurationMs = config == null ? 1000
                    : config.optInt("qwen_silence_duration_ms", 1000);
            if (silenceDurationMs < 200 || silenceDurationMs > 6000) {
                ErrorLogger.reportError("会员调参无效");
                return null;
            }
            JSONObject translation = new JSONObject().put("language", target);
            // Skips glossary rows with fewer than two entries or with a blank trimmed key or
            // value. A later row with the same key replaces the earlier one, and corpus is added
            // only if some pair survives.
            if (glossary != null && glossary.length > 0) {
                JSONObject phrases = new JSONObject();
                for (String[] row : glossary) {
                    if (row == null || row.length < 2) {
                        continue;
                    }
                    String key = row[0] == null ? "" : row[0].trim();
                    String value = row[1] == null ? "" : row[1].trim();
                    if (!key.isEmpty() && !value.isEmpty()) {
                        phrases.put(key, value);
                    }
                }
                if (phrases.length() > 0) {
                    translation.put("corpus", new JSONObject().put("phrases", phrases));
                }
            }
            JSONArray outputs = new JSONArray().put("text");
            if (audio) {
                outputs.put("audio");
            }
            // Audio joins text as an output only when audio is true; turn detection is always
            // server_vad with the chosen silence.
            JSONObject sessionConfig = new JSONObject().put("output_modalities", outputs)
                    .put("audio", new JSONObject().put("input", new JSONObject().put("turn_detection",
                            new JSONObject().put("type", "server_vad")
                                    .put("silence_duration_ms", silenceDurationMs))))
                    .put("translation", translation);
            return newEvent("session.update").put("session", sessionConfig);
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so callers need no throws clause.
            throw rethrow(e);
        }
    }

    /**
     * Returns the text to show for a transcript event, or null for an item already finished. Delta
     * text builds up per item key in store. A .done or .completed event drops that text, records
     * the key in state so later events for it are ignored, and returns the event's own text.
     */
    public String mergeTranscript(JSONObject event) {
        synchronized (this) {
            String type = event.optString("type");

            boolean sourceEvent = type.startsWith("conversation.item.input_audio_transcription.");
            boolean deltaEvent = type.endsWith(".delta");
            boolean finalEvent = type.endsWith(".done") || type.endsWith(".completed");

            String itemId;
            if (sourceEvent) {
                itemId = event.optString("item_id");
            } else {
                itemId = RealtimeSpeechSession.providerItemId(event);
            }

            if (deltaEvent) {
                checkTranscriptionIds(itemId, event);
            }

            // The prefix keeps the source and target transcripts of the same item id apart.
            String itemKey = (sourceEvent ? "source:" : "target:") + itemId;

            if (!itemId.isEmpty()) {
                if (((LinkedHashSet) state).contains(itemKey)) {
                    return null;
                }
            }

            // The finished set only grows here and throws once it holds more than 20000 keys;
            // clearState empties it.
            if (finalEvent && !itemId.isEmpty()) {
                ((HashMap) store).remove(itemKey);

                ((LinkedHashSet) state).add(itemKey);

                int recentItems = ((LinkedHashSet) state).size();
                if (recentItems > 20000) {
                    throw new IllegalArgumentException("请重新开启同传会话");
                }
            }

            if (!deltaEvent) {
                return extractText(event);
            }

            // Example: deltas ab then cd for item x leave abcd under target:x, and abcd is
            // returned.
            String merged = (String) ((HashMap) store).getOrDefault(itemKey, "");

            merged = merged + event.optString("delta");

            // A single item over 4000 merged characters throws instead of growing further.
            int maxFragmentLength = 4000;
            if (merged.length() > maxFragmentLength) {
                throw new IllegalArgumentException("同传文字过长");
            }

            int maxActiveItems = 20;

            // Only a new key counts against the limit, so at most 20 unfinished items are held
            // while existing ones keep appending.
            boolean portuguese = !((HashMap) store).containsKey(itemKey);
            if (portuguese) {
                int storedItems = ((HashMap) store).size();

                if (storedItems >= maxActiveItems) {
                    throw new IllegalArgumentException("同传文字积压已达上限");
                }
            }

            ((HashMap) store).put(itemKey, merged);

            // Longer text returns only its tail: 2500 merged characters yield the last 2000 via
            // substring(500), while store keeps all 2500.
            int payloadLimit = 2000;
            if (merged.length() <= payloadLimit) {
                return merged;
            }

            int aheadCount = merged.length() - payloadLimit;
            return merged.substring(aheadCount);
        }
    }

    /**
     * Takes text, falling back to transcript, then appends stash, and keeps only the last 2000
     * characters, as mergeTranscript does.
     */
    public static String extractText(JSONObject payload) {
        String candidate = payload.optString("text", payload.optString("transcript", ""));
        candidate = candidate + payload.optString("stash", "");

        int lastIndex = candidate.length();

        int maxLength = 2000;
        if (lastIndex <= maxLength) {
            return candidate;
        }

        int startIndex = lastIndex - maxLength;
        return candidate.substring(startIndex);
    }

    /**
     * Checks that the item id has 1 to 160 characters from letters, digits and . _ : -, that delta
     * is a string, and that content_index and output_index, when present, equal the Integer 0; a
     * failure goes to ErrorLogger.
     */
    public static void checkTranscriptionIds(String itemId, JSONObject event) {
        Integer zero = 0;

        boolean validItemId = itemId.matches("[A-Za-z0-9._:-]{1,160}");
        boolean validDelta = event.opt("delta") instanceof String;

        Object contentIndex = event.opt("content_index");

        boolean validContentIndex = !event.has("content_index")
                || zero.equals(contentIndex);

        Object outputIndex = event.opt("output_index");

        boolean validOutputIndex = !event.has("output_index")
                || zero.equals(outputIndex);

        if (!validItemId || !validDelta || !validContentIndex || !validOutputIndex) {
            ErrorLogger.reportError("同传文字身份无效");
        }
    }

    /**
     * Decodes a base64 audio delta keyed by item_id, or else response_id. A response.audio.done
     * event marks the key finished in pending, after which its deltas return null. Other event
     * types and empty keys also return null.
     */
    public synchronized byte[] decodeAudioDelta(JSONObject event) {
        String itemId = event.optString("item_id", "");
        if (itemId.isEmpty()) {
            itemId = event.optString("response_id", "");
        }

        boolean audioDone = "response.audio.done".equals(event.optString("type"));
        if (audioDone) {
            if (!itemId.isEmpty()) {
                ((LinkedHashSet) pending).add(itemId);

                int recentItems = ((LinkedHashSet) pending).size();
            if (recentItems > 20000) {
                throw new IllegalArgumentException("请重新开启同传会话");
            }
            }
            return null;
        }

        boolean audioDelta = "response.audio.delta".equals(event.optString("type"));
        if (!audioDelta || itemId.isEmpty() || ((LinkedHashSet) pending).contains(itemId)) {
            return null;
        }

        String encoded = event.optString("delta", "");
        // 384000 base64 characters decode to at most 288000 bytes, which bounds one chunk.
        int maxEncodedLength = 384000;
        if (encoded.length() > maxEncodedLength) {
            throw new IllegalArgumentException("译声数据过大");
        }

        byte[] pcm = java.util.Base64.getDecoder().decode(encoded);
        // An odd byte count throws; an empty decode returns null rather than an empty array.
        boolean evenLength = (pcm.length & 1) == 0;

        int emptyLength = 0;
        if (!evenLength) {
            throw new IllegalArgumentException("译声格式无效");
        }
        return pcm.length == emptyLength ? null : pcm;
    }

    /**
     * Resets partial transcripts and finished transcript keys; the finished audio keys in pending
     * stay as they are.
     */
    public synchronized void clearState() {
        ((HashMap) store).clear();
        ((LinkedHashSet) state).clear();
    }

    /**
     * Reads the startup marker string, then for each metadata entry whose value equals it, loads
     * the key as a class and keeps it if it is a PlatformInitializer. Each kept class is then
     * initialized with a shared in-progress set. A null bundle returns after the string lookup,
     * and an unknown class name becomes UnknownOperationException.
     */
    public void initializeProviders(Bundle metadata) {
        HashSet discoveredProviders = (HashSet) pending;

        Context context = (Context) state;
        int resources = R.string.androidx_startup;
        String startupProviderMetadata = context.getString(resources);
        if (metadata == null) {
            return;
        }
        try {
            HashSet initializedProviders = new HashSet();

            for (String className : metadata.keySet()) {
                String metadataValue = metadata.getString(className, null);

                Class<PlatformInitializer> targetClass = PlatformInitializer.class;

                boolean providerMetadata = startupProviderMetadata.equals(metadataValue);
                if (providerMetadata) {
                    Class<?> candidate = Class.forName(className);
                    if (targetClass.isAssignableFrom(candidate)) {
                        discoveredProviders.add(candidate);
                    }
                }
            }

            for (Class<?> providerClass : (HashSet<Class<?>>) discoveredProviders) {
                initComponent(providerClass, initializedProviders);
            }
        } catch (ClassNotFoundException e) {
            throw new UnknownOperationException(e);
        }
    }

    public void initComponent(Class<?> component,
                              HashSet initializing) {
        boolean tracingEnabled;
        // Uses Trace.isEnabled() when available, otherwise the reflective isTagEnabled check.
        traceCheck:
        {
            try {
                if (TranslationRouteUtils.cachedMethod == null) {
                    tracingEnabled = Trace.isEnabled();
                    break traceCheck;
                }
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
            }
            try {
                if (TranslationRouteUtils.cachedMethod == null) {
                    // The tag and method are looked up once and cached in static fields for later
                    // calls.
                    TranslationRouteUtils.startTime = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                    TranslationRouteUtils.cachedMethod = Trace.class.getMethod("isTagEnabled", long.class);
                }
                tracingEnabled = (Boolean) TranslationRouteUtils.cachedMethod.invoke(null, TranslationRouteUtils.startTime);
            } catch (Exception e) {
                // A failure thrown inside isTagEnabled is rethrown, unwrapped when it is a
                // RuntimeException; any other reflection failure just turns tracing off.
                if (e instanceof InvocationTargetException) {
                    Throwable targetException = e.getCause();
                    if (targetException instanceof RuntimeException) {
                        throw (RuntimeException) targetException;
                    }
                    throw new RuntimeException(targetException);
                }
                tracingEnabled = false;
            }
        }
        try {
            if (tracingEnabled) {
                String tag = component.getSimpleName();
                Trace.beginSection(tag);
            }
            // Meeting a class that is still in the in-progress set means its setup reached itself
            // again, so it fails as a cycle.
            if (initializing.contains(component)) {
                String message = "Cannot initialize " + component.getName() + ". Cycle detected.";
                throw new IllegalStateException(message);
            }
            // Initialized classes are cached in store, so each is set up at most once per
            // instance.
            if (((HashMap) store).containsKey(component)) {
                ((HashMap) store).get(component);
                return;
            }
            initializing.add(component);
            try {
                Constructor<?> constructor = component.getDeclaredConstructor();
                Object instance = constructor.newInstance();
                PlatformInitializer myClass = (PlatformInitializer) instance;

                myClass.getClass();
                Context context = (Context) state;
                context.getClass();
                // The instance comes from the no-argument constructor; the shared PlatformHolder
                // context is then pointed at the stored context and recorded as the class's
                // result.
                PlatformContext platform = PlatformHolder.current;
                if (platform != null) {
                    platform.context = context;
                }
                PlatformContext dependencies = PlatformHolder.current;
                // Leaves the in-progress set only on success; any failure propagates wrapped in
                // UnknownOperationException.
                initializing.remove(component);
                ((HashMap) store).put(component, dependencies);
            } catch (Throwable e) {
                throw new UnknownOperationException(e);
            }
        } finally {
            Trace.endSection();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
