/*
 * Runs a live interpretation session as an Android service. It keeps the logged-in account and its
 * stored records, a membership lease, microphone capture into an AudioSink translation session,
 * subtitle and voice output through a LiveStreamController, and a public chat client with queued
 * comment translation and automatic replies. startSession records a hosted intent, advances
 * sessionEpoch and enters the foreground; openTranslation builds the provider session, and
 * restartAudioCapture starts a reader thread whose results return through the static onTranslated
 * and onTranslationError methods. Each asynchronous callback carries the epoch or generation
 * counters it was created under, and these checks drop it once a stop, reconnect or account change
 * has moved them on.
 */
package com.dorneto.livetranslator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountCallback;
import unnamed.AccountFlowTask;
import unnamed.AccountRequestTask;
import unnamed.AccountStateHandler;
import unnamed.RequestHandler;
import unnamed.RequestHandler2;
import unnamed.SessionTask;
import unnamed.AudioEffectSet;
import unnamed.TtsRequestSender;
import unnamed.ChatListener;
import unnamed.ReconnectingSession;
import unnamed.WebSocketConnection;
import unnamed.AddResult;
import unnamed.DispatchTask;
import unnamed.CollectingConsumer;
import unnamed.SessionStillValid;
import unnamed.TranslationRouteUtils;
import unnamed.LanguageDetector;
import unnamed.ContinuationHelpers;
import unnamed.ConnectionSettings;
import unnamed.DubbingSession;
import unnamed.SessionRunnable;
import unnamed.PendingDraft;
import unnamed.ProductDraftImporter;
import unnamed.TaskRunnable2;
import unnamed.TranslationAudioOutput;
import unnamed.AudioSessionQueue;
import unnamed.CancellableWorker;
import unnamed.JsonSource;
import unnamed.PreviewRequest;
import unnamed.DeliveryCallback;
import unnamed.ConnectionReadyCheck;
import unnamed.NodeHolder;
import unnamed.NamedFlag;
import unnamed.LanguageInfo;
import unnamed.Entitlement;
import unnamed.SessionStartTask;
import unnamed.HostedQuote;
import unnamed.CallbackAdapter;
import unnamed.DrainCheckTask;
import unnamed.ErrorLogger;
import unnamed.DanmakuAggregator;
import unnamed.ApiResult;
import unnamed.ApiOperationTask;
import unnamed.HostedResultHandler;
import unnamed.HotwordBuilder;
import unnamed.HttpClient;
import unnamed.HttpClientConfig;
import unnamed.HttpProtocol;
import unnamed.HttpUtil;
import unnamed.IntentRecord;
import unnamed.JsonHelpers;
import unnamed.LeaseClock;
import unnamed.LiveStreamController;
import unnamed.MembershipCheckTask;
import unnamed.MembershipApiClient;
import unnamed.MembershipException;
import unnamed.PendingSession;
import unnamed.FlushTask;
import unnamed.MicrophoneReader;
import unnamed.CloudProductImporter;
import unnamed.SubtitleConsumer;
import unnamed.TrialEngine;
import unnamed.TrialListenCallback;
import unnamed.QueuedRequestTask;
import unnamed.ProviderCatalog;
import unnamed.QwenRealtimeSession;
import unnamed.ReconnectBudget;
import unnamed.ReconnectTask;
import unnamed.RequestIntents;
import unnamed.RequestResultHandler;
import unnamed.ServiceResultCallback;
import unnamed.ResultDispatch;
import unnamed.RevocationPolicy;
import unnamed.AudioRoutingListener;
import unnamed.ScreenRoute;
import unnamed.AccountClient;
import unnamed.DubbingSegment;
import unnamed.ServiceBinder;
import unnamed.ActivityHolder;
import unnamed.SessionTask5;
import unnamed.SessionState;
import unnamed.Strings;
import unnamed.ClassificationDecision;
import unnamed.QuestionClassifier;
import unnamed.CategoryRule;
import unnamed.MemoryOrganizer;
import unnamed.SessionRequest;
import unnamed.StreamState;
import unnamed.ConnectionEndTask;
import unnamed.TtsSession;
import unnamed.ResultHandler;
import unnamed.TranslationChatClient;
import unnamed.AppUtil;
import unnamed.TimedCache;
import unnamed.TrackState;
import unnamed.ChatRoomAction;
import unnamed.ServiceResultCallback;
import unnamed.SessionCallbacks;
import unnamed.AudioSink;
import unnamed.TrialTimeout;
import unnamed.SubtitleRequest;
import unnamed.VolcTranslateSession;
import unnamed.BytedanceTtsSocket;
import unnamed.Reviewer;

public final class SessionService extends Service {
    /**
     * Shared HTTP client configured once in the static block below; being static, every instance
     * of the service uses the same timeouts and protocol list.
     */
    public static final HttpClient HTTP_CLIENT;
    public boolean inForeground;
    /**
     * True when the current connection was opened without translated voice; openTranslation sets
     * it from the output mode and stopSession clears it. restartAudioCapture uses it to choose the
     * subtitle-only listening message.
     */
    public volatile boolean ttsMuted;
    public AudioEffectSet audioSource;
    public CloudProductImporter ocrSession;
    public volatile DanmakuAggregator eventChecker;
    public volatile AudioRecord audioRecord;
    public AudioSink translationSession;
    public TrialEngine previewPlayer;
    /**
     * Counter advanced by stopPreview and startAudition; the SubtitleConsumer of an audition is
     * built with the value current at its start, so the number identifies which audition is the
     * current one.
     */
    public long previewGeneration;
    public LiveStreamController externalOutput;
    /**
     * When true, audio goes through the chosen input and output device ids. In that mode
     * restartMicrophone, onAudioBoundary and handleRevoked stop the run outright instead of
     * recovering or falling back to subtitles, and only voice output modes pass
     * checkOutputModeAvailable. It changes only while fully idle, see setExternalAudio.
     */
    public volatile boolean externalAudio;
    public int inputDeviceId;
    public int outputDeviceId;
    /**
     * One-shot receiver of the stop reason, set by prepareExternalOutput; stopSession takes it and
     * clears the field before any teardown, so a nested stopSession finds null, and it is called
     * last with the reason.
     */
    public Consumer stopListener;
    public PendingSession membershipSession;
    /**
     * Scheduled lease task; stopTranslation and stopSession cancel it without interrupting it and
     * drop the reference.
     */
    public ScheduledFuture leaseFuture;
    public PowerManager.WakeLock wakeLock;
    public volatile ReconnectingSession chatClient;
    /**
     * Advanced by clearState; queued chat requests and ChatListener are built with the current
     * value, so results can be matched against the chat connection they were made for.
     */
    public long chatGeneration;
    public ScheduledExecutorService chatExecutor;
    public volatile TranslationChatClient textAssistant;
    public ActivityHolder listener;
    public AccountClient store;
    public volatile JSONObject account;
    /**
     * Identity of the current translation run: startSession advances it under lock and stopSession
     * advances it again, so any callback holding the old value fails the equality checks in
     * onTranslatedAudio, onTranslationError, restartMicrophone and the delayed tasks.
     */
    public volatile long sessionEpoch;
    public volatile MemoryOrganizer sessionMemory;
    /**
     * Identity of the current provider connection within a run; openTranslation, a recoverable
     * error and stopSession each advance it, so output from a replaced connection is ignored even
     * while sessionEpoch stays the same.
     */
    public volatile long connectionEpoch;
    public JSONObject activeConnection;
    public JSONObject sessionOptions;
    /**
     * True while switchVocabulary waits for a new slot; it blocks reconnect handling in
     * onTranslationError and a second switch in checkVocabularySwitch, and is copied to
     * snapshot.switching.
     */
    public boolean switchingVocabulary;
    public volatile ProductDraftImporter importDrafts;
    /**
     * Advanced by every vocabulary switch and by stopCapture; the 15 s DelayedTask of a switch
     * gives up when this no longer equals the generation it carries.
     */
    public long vocabularySwitchGeneration;
    /**
     * Index into the restart delays {0, 1000, 3000} ms in restartMicrophone; after three retries
     * the fourth failure stops the run. stopSession resets it to 0.
     */
    public int micRetryCount;
    /**
     * Advanced by stopTranslation, stopSession, recoverable errors and microphone restarts;
     * shouldKeepTranslating compares it, so scheduling a newer recovery or stopping leaves any
     * earlier recovery task on mainHandler holding an outdated number.
     */
    public long recoveryEpoch;
    /**
     * Paired with trialQuoteId; startSession treats a run as a trial only when armed and the quote
     * id matches, then clears both in every case.
     */
    public boolean trialArmed;
    /**
     * Login identity: login, revocation and onDestroy advance it, and isCurrentSession compares
     * both this value and the access token.
     */
    public volatile long authEpoch;
    public volatile boolean destroyed;
    public volatile boolean capturing;
    public boolean stopping;
    public final ServiceBinder binder = new ServiceBinder(this);
    public final Handler mainHandler;
    public final ScheduledExecutorService ioExecutor;
    /**
     * Live, mutable status shared by the methods here; publishStatus copies it into a fresh
     * SessionState for the activity rather than handing this object out.
     */
    public final SessionState status;
    /**
     * Monitor that pairs epoch changes with externalOutput playback resets and guards the checks
     * in the static output callbacks, so a connection change and the epoch test in
     * onTranslatedAudio cannot interleave.
     */
    public final Object lock;
    /**
     * Last accountKey handled by updateAccountState; a different key triggers the per-account
     * reset there.
     */
    public String accountScope;
    /**
     * Counts reconnect attempts and quick repeat failures for onTranslationError; lastAt of -1
     * means no timestamp is recorded. stopSession resets all three fields.
     */
    public final ReconnectBudget reconnectBudget;
    /**
     * Message of the latest translation error; restartAudioCapture appends it to the listening
     * message, and startSession clears it.
     */
    public String lastInterruption;
    public String trialQuoteId;
    /**
     * sessionEpoch of a running trial, or -1; finishPreview acts only when it equals both the
     * task's epoch and the current sessionEpoch.
     */
    public long trialSessionEpoch;
    public String currentProductId;
    /**
     * Corrections gathered during this run; stopSession merges them into the account's stored
     * terms and keeps them here only when that save fails or no account or store is available.
     */
    public JSONArray corrections;
    /**
     * Output track state read by onAudioBoundary, openTranslation and applySubtitleSettings; it
     * starts in mode 1 with provider "qwen", billing "byok" and no preserved backlog.
     */
    public volatile TrackState trackState;
    public JSONObject sessionContext;
    public String previewState;
    public final ConcurrentHashMap pendingResults;
    public volatile String chatStatusText;
    public volatile String chatRoomId;
    /** Whether the chat client's connected state has been published since it was last left. */
    public volatile boolean chatConfirmed;
    /** The comment chosen as the question to answer aloud; cleared once it is answered. */
    public String pendingLine = "";
    /**
     * Comment records keyed by comment id in insertion order; translateComment looks comments up
     * here and reports an absent one as expired, and clearState empties it.
     */
    public final LinkedHashMap comments;
    public final AtomicLong commentGeneration;
    public String chatCursor;
    public final LinkedHashSet handledComments;
    /**
     * Keys accepted by queueRequest and not yet removed; a second request with the same key is
     * refused while the first is present.
     */
    public final HashSet inFlightRequests;
    /**
     * One worker thread with a bounded queue of 16 and AbortPolicy: with one task running and 16
     * waiting, the next execute throws RejectedExecutionException, which queueRequest turns into a
     * try-later result.
     */
    public final ThreadPoolExecutor requestExecutor;
    /**
     * Decides automatic replies for chat comments; the same object is the monitor used by
     * handleComment and clearAutoReplyState.
     */
    public final LanguageDetector autoReplyEngine;
    public final AtomicLong autoReplyGeneration;
    public volatile String autoReplyRoomId;
    /**
     * accountKey that the current importDrafts belong to; previewProductImport discards the drafts
     * when the scope differs.
     */
    public String importScope;
    /**
     * Recently translated entries, emptied by clearState under the cache's own monitor.
     */
    public final TimedCache recentTranslations;

    static {
        // Connect, read and write timeouts are 10 s each, a failed connection is not retried
        // automatically, redirects are not followed, and the protocol list is fixed to HTTP/1.1.
        HttpClientConfig builder = new HttpClientConfig();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(10L, unit);
        builder.writeTimeoutMillis = HttpUtil.checkDuration("timeout", 10L, unit);
        builder.retryOnConnectionFailure = false;
        builder.followRedirects = false;
        List protocols = Collections.singletonList(HttpProtocol.HTTP_1_1);
        // The route database is cleared only when the protocol list actually differs from the
        // builder's current one.
        if (!protocols.equals(builder.protocols)) {
            builder.routeDatabase = null;
        }
        builder.protocols = HttpUtil.immutableList(protocols);
        HTTP_CLIENT = new HttpClient(builder);
    }

    /**
     * Builds per-instance state only; store, account, the wake lock and externalOutput are filled
     * in by onCreate, so the methods that use them must not run before it.
     */
    public SessionService() {
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        // A single thread, so account and membership tasks queued here run one after another in
        // submission order.
        ioExecutor = Executors.newSingleThreadScheduledExecutor();
        status = new SessionState();
        lock = new Object();
        accountScope = "";
        ReconnectBudget budget = new ReconnectBudget();
        // -1 marks that no failure timestamp is recorded yet.
        budget.lastAt = -1L;
        reconnectBudget = budget;
        lastInterruption = "";
        trialQuoteId = "";
        trialSessionEpoch = -1L;
        currentProductId = "";
        corrections = new JSONArray();
        trackState = new TrackState(1, "qwen", "byok", false);
        sessionContext = new JSONObject();
        previewState = "\u5c1a\u672a\u8bd5\u542c";
        pendingResults = new ConcurrentHashMap<>();
        chatStatusText = "";
        chatRoomId = "";
        comments = new LinkedHashMap<>();
        commentGeneration = new AtomicLong();
        chatCursor = "";
        handledComments = new LinkedHashSet<>();
        inFlightRequests = new HashSet<>();
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(16);
        ThreadPoolExecutor.AbortPolicy policy = new ThreadPoolExecutor.AbortPolicy();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        requestExecutor = new ThreadPoolExecutor(1, 1, 0L, unit, queue, policy);
        autoReplyEngine = new LanguageDetector(new Reviewer(0));
        autoReplyGeneration = new AtomicLong();
        autoReplyRoomId = "";
        importScope = "";
        Reviewer clock = new Reviewer(0);
        recentTranslations = new TimedCache(clock);
    }

    public static void validateRtmpUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (url.length() <= 2048
                && ("rtmp".equalsIgnoreCase(uri.getScheme()) || "rtmps".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null
                && uri.getPath() != null && uri.getPath().length() >= 2) {
            return;
        }
        ErrorLogger.invalidUrl();
    }

    /**
     * Only IllegalArgumentException messages are passed on, since the validation code here throws
     * them with prepared text; any other exception, or one without a message, gets the fixed
     * fallback.
     */
    public static String errorMessage(Exception error) {
        if (error instanceof IllegalArgumentException && error.getMessage() != null) {
            return error.getMessage();
        }
        return "\u8bf7\u68c0\u67e5\u586b\u5199\u5185\u5bb9";
    }

    /**
     * Routes one translated sentence of audio to the live output. The destroyed flag, both epochs,
     * the live state and route 1 are checked under service.lock; with no audio session the frame
     * is sent while locked, otherwise only the current sequence number is read and submit runs
     * after the lock is released, so a slow submit does not hold service.lock.
     */
    public static void onTranslatedAudio(SessionService service, long sessionEpoch, long connectionEpoch, String text,
            byte[] audio) {
        TranslationAudioOutput output;
        long slot;
        synchronized (service.lock) {
            boolean destroyed = service.destroyed;
            output = null;
            // -1 means nothing is left to submit once the lock is released.
            slot = -1L;
            if (!destroyed && service.sessionEpoch == sessionEpoch && service.connectionEpoch == connectionEpoch
                    && service.externalOutput.live && service.trackState.route() == 1) {
                LiveStreamController live = service.externalOutput;
                if (live.live) {
                    output = live.audioSession;
                }
                if (output == null) {
                    service.externalOutput.sendFrame(text, audio);
                } else {
                    slot = output.getCurrentSeq();
                }
            }
        }
        if (output != null && slot >= 0L) {
            output.submit(slot, text, audio);
        }
    }

    /**
     * Subtitle text passes the same destroyed, epoch and live checks as audio but has no route
     * condition, so it is forwarded whatever the track route.
     */
    public static void onTranslatedText(SessionService service, long sessionEpoch, long connectionEpoch, String text) {
        synchronized (service.lock) {
            if (!service.destroyed && service.sessionEpoch == sessionEpoch
                    && service.connectionEpoch == connectionEpoch && service.externalOutput.live) {
                service.externalOutput.submitText(text);
            }
        }
    }

    /**
     * Handles a provider error for the run and connection it names. The message becomes
     * lastInterruption; a recoverable error on an ordinary membership run reconnects after a
     * budgeted delay, while every other case, including an exhausted budget, ends the run through
     * stopSession with the message.
     */
    public static void onTranslationError(SessionService service, long sessionEpoch, long connectionEpoch,
            String message, boolean recoverable) {
        if (!service.destroyed && service.sessionEpoch == sessionEpoch && service.connectionEpoch == connectionEpoch) {
            service.lastInterruption = message;
            // Reconnecting needs the run not stopping, no vocabulary switch in progress, a stored
            // connection and a membership session whose hostedSessionId is empty; anything else
            // falls through to stopSession below.
            if (recoverable && !service.stopping && !service.switchingVocabulary && service.activeConnection != null) {
                PendingSession membership = service.membershipSession;
                if (membership != null && membership.hostedSessionId.isEmpty()) {
                    ReconnectBudget budget = service.reconnectBudget;
                    long now = SystemClock.elapsedRealtime();
                    long lastAt = budget.lastAt;
                    long delay = -1L;
                    // A recorded lastAt within 15 s of now counts as another quick failure, an
                    // older one resets the count to 0, and the timestamp is consumed either way.
                    // For example lastAt 10 s ago with failures 1 gives failures 2.
                    if (lastAt >= 0L) {
                        budget.failures = now - lastAt < 15000L ? budget.failures + 1 : 0;
                        budget.lastAt = -1L;
                    }
                    // At most three attempts per run: attempts 0, 1 and 2 take DELAYS[0],
                    // DELAYS[1] and DELAYS[2] and advance the counter, after which delay stays -1
                    // and the run stops; three quick failures stop it in the same way.
                    if (budget.failures < 3) {
                        int attempts = budget.attempts;
                        long[] delays = ReconnectBudget.DELAYS;
                        if (attempts < 3) {
                            budget.attempts = attempts + 1;
                            delay = delays[attempts];
                        }
                    }
                    if (delay < 0L) {
                        service.stopSession("\u539f\u670d\u52a1\u91cd\u8fde\u5df2\u8fbe\u4e0a\u9650\uff0c\u540c\u4f20\u5df2\u6682\u505c\uff1b\u53ef\u4fdd\u7559\u76f4\u64ad\u753b\u9762\uff0c\u5728\u201c\u6211\u7684\u201d\u4e2d\u9009\u62e9\u5176\u4ed6\u8fde\u63a5\u540e\u91cd\u65b0\u5f00\u59cb");
                        return;
                    }
                    String notice = "\u7ffb\u8bd1\u8fde\u63a5\u4e2d\u65ad\uff0c\u6b63\u5728\u6709\u754c\u91cd\u8fde\u539f\u670d\u52a1\uff1b\u65e7\u5f55\u97f3\u4e0d\u8865\u53d1\uff0c\u76f4\u64ad\u753b\u9762\u4fdd\u6301\u3002"
                            + message;
                    // Advancing connectionEpoch under the lock makes every callback of the failed
                    // connection outdated; the sentence buffer's epoch is advanced as well and its
                    // waiters woken, so threads waiting on it see the change.
                    if (!service.destroyed && service.sessionEpoch == sessionEpoch
                            && service.connectionEpoch == connectionEpoch && !service.stopping) {
                        synchronized (service.lock) {
                            service.connectionEpoch += 1L;
                            TranslationAudioOutput output = service.externalOutput.audioSession;
                            if (output != null) {
                                synchronized (output.lock) {
                                    AudioSessionQueue queue = output.sentenceBuffer;
                                    synchronized (queue) {
                                        queue.epoch += 1L;
                                        queue.notifyAll();
                                    }
                                }
                            }
                        }
                        // Capture stops before the old session is closed; an unplayed subtitle is
                        // sent on as text, and only when there is none is playback reset.
                        service.stopCapture();
                        String pending = service.externalOutput.getSubtitle();
                        boolean empty = pending.isEmpty();
                        LiveStreamController live = service.externalOutput;
                        if (!empty) {
                            live.submitText(pending);
                        } else {
                            live.resetPlayback();
                        }
                        AudioSink old = service.translationSession;
                        service.translationSession = null;
                        if (old != null) {
                            old.close();
                        }
                        // ConnectionEndTask carries the new recoveryEpoch, so a stop or a later
                        // recovery before the delay elapses leaves it holding an outdated number.
                        long recovery = service.recoveryEpoch += 1L;
                        SessionState status = service.status;
                        status.state = "RECOVERING";
                        status.message = notice;
                        service.publishStatus();
                        service.mainHandler.postDelayed(new ConnectionEndTask(service, sessionEpoch, recovery, 0), delay);
                        return;
                    }
                    return;
                }
            }
            service.stopSession(message);
        }
    }

    /**
     * Reacts to a change of the chat connection. A client in state 3 whose room matches chatRoomId
     * and autoReplyRoomId, where an empty id matches any room, counts as confirmed; any other
     * state invalidates queued comment and auto-reply work and posts SessionRunnable kind 0 to the
     * main thread.
     */
    public static void onChatStateChanged(SessionService service) {
        ReconnectingSession client = service.chatClient;
        if (client != null && client.getConnectionState() == 3
                && (service.chatRoomId.isEmpty() || service.chatRoomId.equals(client.getRoomId()))
                && (service.autoReplyRoomId.isEmpty() || service.autoReplyRoomId.equals(client.getRoomId()))) {
            // The room confirm itself (first, or after a reconnect) is published once.
            if (!service.chatConfirmed) {
                service.chatConfirmed = true;
                service.mainHandler.post(service::publishStatus);
            }
            return;
        }
        // Leaving the confirmed state resets chatConfirmed so the next confirm is published again,
        // and advances commentGeneration so comment requests already queued carry an outdated
        // generation.
        service.chatConfirmed = false;
        service.commentGeneration.incrementAndGet();
        service.clearAutoReplyState();
        TranslationChatClient assistant = service.textAssistant;
        if (assistant != null) {
            assistant.cancelStoppedCalls();
        }
        service.mainHandler.post(new SessionRunnable(service, 0));
    }

    /**
     * Validates saved fixed replies against the allowed category ids. A null input gives an empty
     * map; a key outside the set or a value that is not a string is rejected and null returned;
     * blank texts are skipped and other texts are trimmed and truncated to 150. Order follows
     * replies.keys(), so {"a":"  hi ","b":""} with both ids allowed gives {"a":"hi"}.
     */
    public static LinkedHashMap parseAutoReplies(JSONObject replies) throws JSONException {
        LinkedHashMap map = new LinkedHashMap<>();
        if (replies != null) {
            HashSet<String> categories = new HashSet<>();
            CategoryRule[] all = QuestionClassifier.categories;
            // Exactly the first 13 entries of QuestionClassifier.categories give the allowed keys.
            for (int i = 0; i < 13; i++) {
                categories.add(all[i].id);
            }
            Iterator<String> iterator = replies.keys();
            while (iterator.hasNext()) {
                String category = iterator.next();
                if (!categories.contains(category) || !(replies.opt(category) instanceof String)) {
                    ErrorLogger.reject("\u56fa\u5b9a\u8bdd\u672f\u7c7b\u522b\u65e0\u6548");
                    return null;
                }
                String text = replies.getString(category).trim();
                if (!text.isEmpty()) {
                    map.put(category, Strings.truncate(150, text));
                }
            }
        }
        return map;
    }

    /**
     * Chooses one of four fixed messages in this order: codes starting with SESSION_ or AUTH_ or
     * equal to INVALID_CREDENTIALS; then codes containing MEMBERSHIP, or any
     * IllegalStateException; then codes containing FROZEN; then the fallback. A non-membership
     * exception has code "", so it reaches the second message only as an IllegalStateException.
     * "AUTH_FROZEN" therefore gets the first message, not the FROZEN one.
     */
    public static String membershipErrorMessage(Exception error) {
        String code;
        if (error instanceof MembershipException) {
            code = ((MembershipException) error).code;
        } else {
            code = "";
        }
        if (!code.startsWith("SESSION_") && !code.startsWith("AUTH_") && !"INVALID_CREDENTIALS".equals(code)) {
            if (!code.contains("MEMBERSHIP") && !(error instanceof IllegalStateException)) {
                if (code.contains("FROZEN")) {
                    return "\u8d26\u53f7\u5df2\u6682\u505c\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458";
                }
                return "\u4f1a\u5458\u670d\u52a1\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u670d\u52a1\u5730\u5740\u3001\u7f51\u7edc\u548c\u8d26\u53f7\u72b6\u6001";
            }
            return "\u5f53\u524d\u4f1a\u5458\u4e0d\u53ef\u7528\uff0c\u8bf7\u5728\u8d26\u53f7\u8bbe\u7f6e\u4e2d\u68c0\u67e5";
        }
        return "\u8d26\u53f7\u9a8c\u8bc1\u5931\u8d25\u6216\u5df2\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
    }

    /**
     * Keeps only nine listed fields of a hosted session for local storage. Parsing the built
     * object's text again yields a copy that shares no nested object, such as configuration or
     * price, with the source; null input or any failure gives an empty object.
     */
    public static JSONObject sanitizeSession(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source == null) {
            return result;
        }
        try {
            String[] keys = {"id", "state", "maximum_charge_micro", "initial_reservation_micro", "tail_billing_policy",
                    "configuration", "price", "created_at", "closed_at"};
            for (int i = 0; i < 9; i++) {
                String key = keys[i];
                if (source.has(key)) {
                    result.put(key, source.get(key));
                }
            }
            return new JSONObject(result.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A MembershipException's own message is returned unchanged; every other exception goes
     * through membershipErrorMessage.
     */
    public static String errorText(Exception error) {
        if (error instanceof MembershipException) {
            return error.getMessage();
        }
        return membershipErrorMessage(error);
    }

    /**
     * Graceful stop that acts once, only while translating and not already stopping. recoveryEpoch
     * advances so waiting recovery tasks become outdated, capture and the lease end, and the
     * reason is published with state STOPPING. When a translation session exists it is only asked
     * to finish and stopSession is not called here; without one the run is torn down at once.
     */
    public final void stopTranslation(String reason) {
        SessionState status = this.status;
        if (status.translating && !stopping) {
            stopping = true;
            recoveryEpoch += 1L;
            stopCapture();
            status.state = "STOPPING";
            Future future = leaseFuture;
            if (future != null) {
                future.cancel(false);
                leaseFuture = null;
            }
            status.message = reason;
            publishStatus();
            AudioSink session = translationSession;
            if (session != null) {
                session.finish();
                return;
            }
            stopSession(reason);
        }
    }

    /**
     * Invalidates automatic replies in flight: autoReplyGeneration and the engine's own generation
     * both advance, the engine is reset and its room forgotten. The inner synchronized block is on
     * the same object and simply nests, since Java monitors are re-entrant; the assistant's calls
     * are cancelled after the monitor is released.
     */
    public final void clearAutoReplyState() {
        synchronized (this.autoReplyEngine) {
            autoReplyGeneration.incrementAndGet();
            LanguageDetector engine = this.autoReplyEngine;
            synchronized (engine) {
                engine.generation += 1L;
                engine.reset();
            }
            autoReplyRoomId = "";
        }
        TranslationChatClient assistant = this.textAssistant;
        if (assistant != null) {
            assistant.cancelStoppedCalls();
        }
    }

    /**
     * Ends a trial run, acting only when the trial belongs to the current run and it is still
     * translating. Setting STOPPING first makes stopSession finish in IDLE instead of ERROR, and
     * reached picks which of the two messages is shown.
     */
    public final void finishPreview(long epoch, boolean reached) {
        if (!destroyed && trialSessionEpoch == epoch && sessionEpoch == epoch) {
            SessionState status = this.status;
            if (status.translating) {
                status.state = "STOPPING";
                stopSession(reached ? "\u5df2\u7ecf\u901a\u4e86\uff0c\u53bb\u5f00\u64ad"
                        : "\u8bd5\u8bb2\u5df2\u7ed3\u675f\uff0c\u53ef\u4ee5\u91cd\u65b0\u8bd5\u8bb2");
            }
        }
    }

    /**
     * With a hosted session running now, the run is stopped and the stored state reported through
     * restoreHostedState. Otherwise the last confirmed session id is read from the hostedstate
     * record and fetched with ApiOperationTask 1; a missing account, record or sessionId throws
     * inside the try and gives the failure result.
     */
    public final void restoreHostedSession(ServiceResultCallback callback) {
        PendingSession membership = membershipSession;
        if (membership != null && !membership.hostedSessionId.isEmpty()) {
            stopByUser();
            restoreHostedState(callback);
            return;
        }
        try {
            String sessionId = store.loadKnowledge(account.getString("account_id"), "hostedstate").getString("sessionId");
            submitAccountAction(new HostedResultHandler(this, callback, 1), new ApiOperationTask(1, sessionId));
        } catch (Exception e) {
            notifyResult(callback, false,
                    "\u5c1a\u65e0\u5df2\u786e\u8ba4\u7684\u6258\u7ba1\u4f1a\u8bdd\uff0c\u8bf7\u5148\u6062\u590d\u672a\u786e\u8ba4\u7684\u8bf7\u6c42",
                    null);
        }
    }

    /**
     * After a graceful stop, polls every 50 ms until external playback has drained or the
     * elapsedRealtime deadline passes, then calls stopSession with the matching reason. It only
     * acts while stopping the same run and connection, so a newer run ends the polling chain.
     */
    public final void awaitOutputDrain(long epoch, long connection, long deadline) {
        if (!destroyed && sessionEpoch == epoch && connectionEpoch == connection && stopping) {
            if (!externalOutput.isPlaybackPending()) {
                stopSession("\u540c\u4f20\u5df2\u505c\u6b62\uff0c\u5e94\u7528\u97f3\u9891\u961f\u5217\u5df2\u6392\u7a7a\uff1b\u76f4\u64ad\u753b\u9762\u7531\u4f60\u624b\u52a8\u7ed3\u675f");
                return;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                stopSession("\u540c\u4f20\u5df2\u505c\u6b62\uff1a\u97f3\u9891\u6392\u7a7a\u8d85\u65f6\uff0c\u5269\u4f59\u5c3e\u58f0\u5df2\u4e22\u5f03\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
                return;
            }
            mainHandler.postDelayed(new DrainCheckTask(this, epoch, connection, deadline, 0), 50L);
        }
    }

    /**
     * Stops everything reachable from the notification. With external audio only stopByUser runs,
     * whose stopSession already stops and reports the external output; otherwise auto-replies are
     * cleared, the stream is stopped, streaming is marked false and the foreground state
     * recomputed.
     */
    public final void stopAll() {
        if (externalAudio) {
            stopByUser();
            return;
        }
        clearAutoReplyState();
        LiveStreamController output = externalOutput;
        if (output != null) {
            output.stopAndReport();
        }
        status.streaming = false;
        updateForeground();
        publishStatus();
    }

    /**
     * Picks an outcome for an audio boundary: 1 does nothing; 2 only publishes the backlog
     * message, for mode 1, not degraded, at least 6000 ms of backlog on a "qwen" connection whose
     * billing is not "platform" and without preserveBacklog; 3 and 4 come from a listed boundary
     * reason and take the handling below. For example 7000 ms of backlog on such a connection
     * gives 2 even when the reason is listed.
     */
    public final void onAudioBoundary(long backlogMillis, String reason, boolean keepVoice) {
        TrackState track = trackState;
        int outcome;
        if (track.mode == 1 && !track.degraded) {
            if (backlogMillis >= 6000L && "qwen".equals(track.provider) && !"platform".equals(track.billing)
                    && !track.preserveBacklog) {
                outcome = 2;
            } else if (TrackState.BOUNDARY_REASONS.contains(reason)) {
                track.reason = reason;
                if (keepVoice) {
                    outcome = 3;
                } else {
                    outcome = 4;
                }
            } else {
                outcome = 1;
            }
        } else {
            outcome = 1;
        }
        if (outcome != 3 && outcome != 4) {
            if (outcome == 2) {
                status.message = "\u58f0\u97f3\u79ef\u538b\uff0c\u5df2\u8df3\u8fc7\u6700\u65e9\u5c1a\u672a\u8f93\u51fa\u7684\u53e5\u5b50";
                publishStatus();
            }
            return;
        }
        // The unplayed subtitle is recorded in trackState.pendingText; it also decides below
        // whether the in-flight TTS segment survives the pruning.
        String pending = externalOutput.getSubtitle();
        TrackState current = trackState;
        current.pendingText = pending == null ? "" : pending;
        AudioSink session = translationSession;
        if (session instanceof TtsSession) {
            DubbingSession queue = ((TtsSession) session).connection;
            // The split TTS queue drops its unsent segments. The segment in flight is kept only
            // when its id equals the pending text; otherwise the queue is reset.
            synchronized (queue) {
                if (!queue.closed) {
                    queue.queue.clear();
                    DubbingSegment segment = queue.active;
                    if (segment == null || !segment.id.equals(pending)) {
                        queue.reset();
                    }
                }
            }
        }
        // With nothing pending the track and playback are reset; external audio then stops the
        // run, otherwise the last translated text is shown as the subtitle. With text pending only
        // the message changes and playback is left running.
        if (pending.isEmpty()) {
            trackState.reset();
            externalOutput.resetPlayback();
            if (externalAudio) {
                stopSession("\u8bd1\u58f0\u8fb9\u754c\u5f02\u5e38\uff0c\u5df2\u6e05\u7a7a\u5e76\u505c\u6b62\uff1b\u8bf7\u624b\u52a8\u91cd\u65b0\u5f00\u59cb");
                return;
            }
            externalOutput.publishSubtitle(status.translatedText);
            status.message = "\u58f0\u97f3\u8fb9\u754c\u5f02\u5e38\uff0c\u672c\u573a\u5df2\u8f6c\u4e3a\u4ec5\u5b57\u5e55";
        } else {
            status.message = externalAudio
                    ? "\u58f0\u97f3\u8fb9\u754c\u5f02\u5e38\uff0c\u5f53\u524d\u58f0\u97f3\u6536\u5c3e\u540e\u505c\u6b62\u5916\u63a5\u540c\u4f20"
                    : "\u58f0\u97f3\u8fb9\u754c\u5f02\u5e38\uff0c\u5f53\u524d\u58f0\u97f3\u6536\u5c3e\u540e\u8f6c\u4e3a\u4ec5\u5b57\u5e55";
        }
        publishStatus();
    }

    /**
     * Stops microphone capture without closing the translation session. Advancing
     * vocabularySwitchGeneration cancels a vocabulary switch in progress; a slot still pending in
     * a QwenRealtimeSession is taken out under its lock and abandoned after the lock is released.
     * audioRecord is cleared before stop(), and the recorder is not released here.
     */
    public final void stopCapture() {
        vocabularySwitchGeneration += 1L;
        switchingVocabulary = false;
        AudioSink session = translationSession;
        if (session instanceof QwenRealtimeSession) {
            QwenRealtimeSession qwen = (QwenRealtimeSession) session;
            StreamState pending;
            synchronized (qwen.lock) {
                pending = qwen.pending;
                qwen.pending = null;
            }
            qwen.abandonSlot(pending, "\u5df2\u53d6\u6d88\u8bcd\u6599\u5207\u6362\uff0c\u539f\u4f1a\u8bdd\u4fdd\u7559");
        }
        capturing = false;
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception e) {
                // The recorder may already have stopped.
            }
        }
    }

    /**
     * Recovers from a microphone failure of the current run. External audio and a revoked
     * RECORD_AUDIO permission stop at once; with an open membership session up to three restarts
     * follow after 0, 1000 and 3000 ms and the fourth failure stops. For example micRetryCount 1
     * schedules a retry after 1000 ms and becomes 2. A missing or closed membership stops the run.
     */
    public final void restartMicrophone(long epoch, long connection) {
        if (!destroyed && sessionEpoch == epoch && connectionEpoch == connection && !stopping) {
            if (externalAudio) {
                stopSession("\u91c7\u97f3\u8bbe\u5907\u5f02\u5e38\uff0c\u5df2\u6e05\u7a7a\u5e76\u505c\u6b62\u5916\u63a5\u9001\u58f0\uff1b\u8bf7\u68c0\u67e5\u540e\u624b\u52a8\u5f00\u59cb");
                return;
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                stopSession("\u9ea6\u514b\u98ce\u6743\u9650\u5df2\u64a4\u56de\uff0c\u8bf7\u91cd\u65b0\u6388\u6743\u540e\u5f00\u59cb\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
                return;
            }
            PendingSession membership = membershipSession;
            if (membership != null && !membership.closed) {
                long[] delays = {0L, 1000L, 3000L};
                int attempt = this.micRetryCount;
                if (attempt >= 3) {
                    stopSession("\u9ea6\u514b\u98ce\u6062\u590d\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u6216\u5176\u4ed6\u5e94\u7528\u5360\u7528\u540e\u624b\u52a8\u5f00\u59cb\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
                    return;
                }
                this.micRetryCount = attempt + 1;
                long delay = delays[attempt];
                // The current session is captured before stopCapture, so DelayedTask kind 0
                // retries only if the same session object is still installed.
                AudioSink session = translationSession;
                stopCapture();
                if (trackState.mode == 3) {
                    externalOutput.resetPlayback();
                }
                long recovery = recoveryEpoch += 1L;
                status.state = "RECOVERING";
                publishStatus();
                mainHandler.postDelayed(new DelayedTask(this, epoch, recovery, connection, session, 0), delay);
                return;
            }
            stopSession("\u9ea6\u514b\u98ce\u8f93\u5165\u5f02\u5e38\uff0c\u5df2\u505c\u6b62\u540c\u4f20\u5e76\u8bf7\u6c42\u7ed3\u7b97\uff1b\u8bf7\u68c0\u67e5\u8bbe\u5907\u540e\u624b\u52a8\u5f00\u59cb");
        }
    }

    /**
     * STOPPING marks the stop as intended, so stopSession ends in IDLE rather than ERROR.
     */
    public final void stopByUser() {
        status.state = "STOPPING";
        stopSession("\u540c\u4f20\u5df2\u505c\u6b62");
    }

    /**
     * Runs one membership heartbeat and posts the outcome to the main thread. The closed and epoch
     * checks are repeated after the heartbeat call because the run may have ended meanwhile, in
     * which case nothing is posted. CONTINUE with an inactive membership becomes
     * MEMBERSHIP_REQUIRED; otherwise the allowance and server time refresh the lease clock and
     * SessionTask5 kind 20 receives the action.
     */
    public final void checkAccountUnchanged(long epoch, PendingSession membership) {
        if (!destroyed && !membership.closed && sessionEpoch == epoch) {
            try {
                ApiResult heartbeat = membership.client.heartbeat(membership.leaseId);
                if (!membership.closed && sessionEpoch == epoch) {
                    JSONObject membershipJson = ((JSONObject) heartbeat.body).getJSONObject("membership");
                    String action = ((JSONObject) heartbeat.body).getString("action");
                    boolean hosted = !membership.hostedSessionId.isEmpty();
                    if ("CONTINUE".equals(action) && !MembershipApiClient.isMembershipActive(membershipJson, hosted)) {
                        throw new MembershipException("MEMBERSHIP_REQUIRED", false);
                    }
                    membership.allowanceMillis = MembershipApiClient.resolveEndsAt(membershipJson, hosted);
                    LeaseClock clock = membership.clock;
                    long serverTime = heartbeat.serverTime;
                    long now = SystemClock.elapsedRealtime();
                    long allowance = membership.allowanceMillis;
                    // In GRACE the stop_at text is parsed as an ISO-8601 instant into epoch
                    // milliseconds; a missing or empty value, or the literal text "null", leaves
                    // stopAt at 0.
                    boolean grace = "GRACE".equals(action);
                    long stopAt = 0L;
                    if (grace) {
                        String stopAtText = ((JSONObject) heartbeat.body).getString("stop_at");
                        if (stopAtText != null && !stopAtText.isEmpty() && !"null".equals(stopAtText)) {
                            stopAt = Instant.parse(stopAtText).toEpochMilli();
                        }
                    }
                    clock.setLease(serverTime, now, allowance, stopAt);
                    mainHandler.post(new SessionTask5(this, epoch, membership, action, 20));
                    return;
                }
            } catch (Exception e) {
                // Only I/O failures can be retryable, and a MembershipException among them also
                // needs its own retryable flag; JSON and date-parse errors are never retryable.
                boolean retryable = e instanceof IOException
                        && (!(e instanceof MembershipException) || ((MembershipException) e).retryable);
                mainHandler.post(new MembershipCheckTask(this, e, membership, epoch, retryable));
            }
        }
    }

    /**
     * Full synchronous teardown of a run. Both epochs advance under the lock first, so callbacks
     * still running see a different run; then external output, capture, lease, translation
     * session, membership and memory are released, counters reset, corrections saved and status
     * published. The final state is IDLE only when the caller set STOPPING beforehand, ERROR
     * otherwise, and the stop listener is called last with the reason.
     */
    public final void stopSession(String reason) {
        synchronized (this.lock) {
            sessionEpoch += 1L;
            connectionEpoch += 1L;
            externalOutput.resetPlayback();
        }
        if (externalAudio) {
            externalOutput.stopAndReport();
        }
        Consumer onStopped = stopListener;
        stopListener = null;
        recoveryEpoch += 1L;
        ReconnectBudget budget = this.reconnectBudget;
        budget.attempts = 0;
        budget.failures = 0;
        budget.lastAt = -1L;
        micRetryCount = 0;
        switchingVocabulary = false;
        activeConnection = null;
        this.sessionOptions = null;
        stopCapture();
        Future future = leaseFuture;
        if (future != null) {
            future.cancel(false);
            leaseFuture = null;
        }
        AudioSink session = translationSession;
        translationSession = null;
        if (session != null) {
            session.close();
        }
        // closeSession marks the membership closed at once and sends the close request on
        // ioExecutor.
        PendingSession membership = membershipSession;
        membershipSession = null;
        if (membership != null) {
            closeSession(membership);
        }
        this.stopping = false;
        ttsMuted = false;
        SessionState status = this.status;
        status.translating = false;
        status.state = "STOPPING".equals(status.state) ? "IDLE" : "ERROR";
        trialSessionEpoch = -1L;
        status.message = reason;
        // Corrections stay in memory when they could not be saved.
        boolean resetCorrections = true;
        // Corrections are merged into the stored terms record with its revision raised by one, for
        // example 4 becomes 5. On any failure an account message is set and the corrections stay
        // in memory for a later attempt.
        if (corrections.length() != 0) {
            AccountClient store = this.store;
            if (this.account == null || store == null) {
                resetCorrections = false;
            } else {
                try {
                    JSONObject terms = store.loadKnowledge(this.account.getString("account_id"), "terms");
                    terms.put("candidates",
                            ConnectionSettings.mergeCandidates(corrections, terms, terms.optJSONArray("candidates"),
                                    System.currentTimeMillis()))
                            .put("revision", terms.optLong("revision", 0L) + 1L);
                    this.store.saveKnowledge(this.account.getString("account_id"), "terms", terms);
                } catch (Exception e) {
                    status.accountMessage = "\u540c\u4f20\u5df2\u505c\u6b62\uff0c\u7ea0\u9519\u5c1a\u672a\u4fdd\u5b58\uff1b\u5df2\u4fdd\u7559\u5728\u672c\u573a\u8bb0\u5f55\uff0c\u8bf7\u91cd\u8bd5\u8f6c\u5165\u8bcd\u5e93\u540e\u518d\u9000\u51fa\u8d26\u53f7";
                    resetCorrections = false;
                }
            }
        }
        if (resetCorrections) {
            corrections = new JSONArray();
        }
        MemoryOrganizer memory = this.sessionMemory;
        this.sessionMemory = null;
        if (memory != null) {
            memory.close();
        }
        TrackState track = trackState;
        track.degraded = false;
        track.reason = "";
        track.pendingText = "";
        updateForeground();
        publishStatus();
        if (onStopped != null) {
            onStopped.accept(reason);
        }
    }

    /**
     * Sends a wallet action after checking its parameters against a per-action whitelist. The
     * parameters are copied through their text, each key must be allowed, request and withdraw
     * actions need confirmed equal to Boolean.TRUE, and createOrder needs agreementAccepted equal
     * to Boolean.TRUE. Only createOrder and request actions get a request id from requestIntent.
     * Validation errors go through errorMessage, so their prepared texts reach the caller.
     */
    public final void walletRequest(ServiceResultCallback callback, String action, JSONObject parameters) {
        if (account != null && !status.accountBusy) {
            long epoch = this.authEpoch;
            String token = account.optString("access_token");
            JSONObject body;
            String requestId;
            try {
                body = new JSONObject(parameters.toString());
                Set<String> allowed;
                switch (action) {
                    case "membershipRefunds":
                    case "orders":
                    case "packages":
                    case "refunds":
                        allowed = Collections.emptySet();
                        break;
                    case "withdrawRefund":
                    case "withdrawMembershipRefund":
                        allowed = Set.of("id", "confirmed");
                        break;
                    case "createOrder":
                        allowed = Set.of("packageId", "paymentProvider", "agreementVersion", "agreementAccepted");
                        break;
                    case "previewMembershipRefund":
                        allowed = Set.of("orderId", "reasonCode");
                        break;
                    case "requestMembershipRefund":
                        allowed = Set.of("orderId", "reasonCode", "confirmed");
                        break;
                    case "refreshOrder":
                        allowed = Set.of("id");
                        break;
                    case "usage":
                        allowed = Set.of("before");
                        break;
                    case "previewRefund":
                        allowed = Set.of("amountMicro");
                        break;
                    case "requestRefund":
                        allowed = Set.of("amountMicro", "confirmed");
                        break;
                    default:
                        throw new IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u94b1\u5305\u64cd\u4f5c");
                }
                // For example "usage" with {"before":"x"} passes, while adding any other key such
                // as "extra" throws; the list-style actions accept no keys at all.
                Iterator<String> iterator = body.keys();
                while (iterator.hasNext()) {
                    if (!allowed.contains(iterator.next())) {
                        throw new IllegalArgumentException("\u94b1\u5305\u8bf7\u6c42\u5b57\u6bb5\u65e0\u6548");
                    }
                }
                // A confirmed value given as the string "true" is not Boolean.TRUE, so it is
                // refused.
                if ((action.startsWith("request") || action.startsWith("withdraw"))
                        && !Boolean.TRUE.equals(body.opt("confirmed"))) {
                    throw new IllegalArgumentException("\u8bf7\u5148\u786e\u8ba4\u9000\u6b3e\u64cd\u4f5c");
                }
                if ("createOrder".equals(action) && !Boolean.TRUE.equals(body.opt("agreementAccepted"))) {
                    throw new IllegalArgumentException("\u8bf7\u5148\u9605\u8bfb\u5e76\u786e\u8ba4\u6a21\u578b\u670d\u52a1\u534f\u8bae");
                }
                requestId = !"createOrder".equals(action) && !action.startsWith("request") ? ""
                        : requestIntent("wallet." + action, body);
            } catch (Exception e) {
                notifyResult(callback, false, errorMessage(e), null);
                return;
            }
            submitAccountAction(new RequestResultHandler(this, requestId, action, callback),
                    new SessionRequest(this, action, body, epoch, token, requestId));
            return;
        }
        notifyResult(callback, false, "\u8bf7\u767b\u5f55\u5e76\u7b49\u5f85\u5f53\u524d\u64cd\u4f5c\u7ed3\u675f", null);
    }

    /**
     * previewGeneration advances before the player stops, so callbacks of the old audition carry
     * an outdated generation.
     */
    public final void stopPreview() {
        previewGeneration += 1L;
        TrialEngine player = previewPlayer;
        previewPlayer = null;
        if (player != null) {
            player.stop();
        }
        previewState = "\u8bd5\u542c\u5df2\u505c\u6b62";
    }

    /**
     * Account changes need every activity idle: no translation, stream, account action or
     * audition. Otherwise a message is published and false returned.
     */
    public final boolean canChangeAccount() {
        SessionState status = this.status;
        if (!status.translating && !status.streaming && !status.accountBusy && previewPlayer == null) {
            return true;
        }
        status.accountMessage = "\u8bf7\u5148\u505c\u6b62\u540c\u4f20\u548c\u76f4\u64ad\uff0c\u518d\u4fee\u6539\u8d26\u53f7\u6216\u8fde\u63a5";
        publishStatus();
        return false;
    }

    public final JSONObject outputSettings() {
        try {
            if (account == null) {
                return new JSONObject();
            }
            return store.loadKnowledge(account.getString("account_id"), "outputsettings");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Unlike canChangeAccount, a running stream is allowed; only translation, account actions and
     * auditions block a connection change.
     */
    public final boolean canChangeConnection() {
        SessionState status = this.status;
        if (!status.translating && !status.accountBusy && previewPlayer == null) {
            return true;
        }
        status.accountMessage = "\u8bf7\u5148\u505c\u6b62\u540c\u4f20\uff0c\u518d\u66f4\u6362\u7ffb\u8bd1\u8fde\u63a5\uff1b\u76f4\u64ad\u753b\u9762\u53ef\u4ee5\u7ee7\u7eed";
        publishStatus();
        return false;
    }

    /**
     * Feeds the approved current product into session memory. Entry 0 is the name, entry 1 the
     * summary and the following entries the knowledge items; empty texts are skipped but keep
     * their index, so keys "product:<id>:<version>:<i>" stay stable, and each entry after the name
     * is prefixed with the name and a newline. For example name "A", empty summary and one item
     * "x" store index 0 as "A" and index 2 as "A\nx".
     */
    public final void syncProductKnowledge() {
        MemoryOrganizer memory = this.sessionMemory;
        if (memory != null) {
            try {
                memory.syncProducts(products());
                memory.selectProduct(currentProductId);
                JSONObject product = currentProduct();
                if (product != null && "approved".equals(product.optString("status"))) {
                    String id = product.getString("id");
                    String version = product.optString("version");
                    String name = product.optString("name");
                    ArrayList<String> texts = new ArrayList<>();
                    texts.add(name);
                    texts.add(product.optString("summary"));
                    JSONArray items = product.optJSONArray("knowledgeItems");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            texts.add(items.getJSONObject(i).optString("text"));
                        }
                    }
                    for (int i = 0; i < texts.size(); i++) {
                        if (!texts.get(i).isEmpty()) {
                            memory.remember("product:" + id + ":" + version + ":" + i, "product", id, version,
                                    i == 0 ? texts.get(i) : name + "\n" + texts.get(i), true);
                        }
                    }
                    // The flush goes through requestExecutor; a rejection there is caught with the
                    // other failures, which hand memory an empty product list.
                    if (memory.needsFlush()) {
                        requestExecutor.execute(new FlushTask(this, memory, 1));
                    }
                }
            } catch (Exception e) {
                memory.syncProducts(new JSONArray());
            }
        }
    }

    /**
     * Creates the aggregator on first use after each clearState; a failure publishes a message and
     * returns an AddResult built with false.
     */
    public final AddResult checkEvent(JSONObject event) {
        try {
            if (eventChecker == null) {
                eventChecker = new DanmakuAggregator(new Reviewer(0));
            }
            return eventChecker.addMessage(event);
        } catch (Exception e) {
            status.message = errorMessage(e);
            publishStatus();
            return new AddResult(false);
        }
    }

    /**
     * Runs a text-assistant request on requestExecutor, once per key. The key is claimed first,
     * and the chat generation and authEpoch are captured for QueuedRequestTask. When the queue is
     * full the key is released again, so a later retry is not refused as a duplicate.
     */
    public final void queueRequest(String key, ServiceResultCallback callback, JsonSource action) {
        TranslationChatClient assistant = this.textAssistant;
        if (assistant != null && account != null) {
            if (!inFlightRequests.add(key)) {
                notifyResult(callback, false, "\u8be5\u8bf7\u6c42\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019", null);
                return;
            }
            long generation = chatGeneration;
            long epoch = this.authEpoch;
            try {
                requestExecutor.execute(new QueuedRequestTask(this, action, assistant, generation, epoch, key, callback));
            } catch (RejectedExecutionException e) {
                inFlightRequests.remove(key);
                notifyResult(callback, false, "\u8bf7\u6c42\u8f83\u591a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", null);
            }
            return;
        }
        notifyResult(callback, false, "\u8bf7\u5148\u4fdd\u5b58\u6587\u672c\u8bbe\u7f6e\u5e76\u8fde\u63a5\u516c\u5c4f", null);
    }

    /**
     * Scope string that ties data to one account: the normalized service URL, a bar and the
     * lower-cased account id, as in "<base>|abc". No account or any failure gives "".
     */
    public final String accountKey() {
        JSONObject account = this.account;
        if (account == null) {
            return "";
        }
        try {
            return MembershipApiClient.normalizeServiceUrl(account.getString("base")) + "|"
                    + account.getString("account_id").toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Queues a translation of a stored comment. The comment generation, auth epoch, chat
     * generation and room id are captured in SessionStillValid, and the key "translate:<id>" keeps
     * one translation per comment in flight.
     */
    public final void translateComment(String commentId, ServiceResultCallback callback) {
        JSONObject comment = (JSONObject) comments.get(commentId);
        if (comment == null) {
            notifyResult(callback, false, "\u8bc4\u8bba\u5df2\u8fc7\u671f", null);
            return;
        }
        String text = comment.optString("text");
        long generation = commentGeneration.get();
        long epoch = this.authEpoch;
        long chat = chatGeneration;
        String roomId = comment.optString("roomId");
        SessionStillValid sink = new SessionStillValid(this, generation, epoch, chat, roomId);
        queueRequest("translate:" + commentId, new RequestResultHandler(this, sink, callback, commentId),
                new ChatRoomAction(2, text, sink));
    }

    /**
     * Returns the stored connection list, migrating an old record on the way; a load or validation
     * failure publishes a message and gives an empty array.
     */
    public final JSONArray connections() {
        if (account != null && store != null) {
            try {
                return ConnectionSettings.connections(loadConnectionConfig());
            } catch (Exception e) {
                status.message = "\u540c\u4f20\u8bbe\u7f6e\u65e0\u6cd5\u89e3\u5bc6\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d";
                publishStatus();
                return new JSONArray();
            }
        }
        return new JSONArray();
    }

    /**
     * Keeps the foreground state in line with status. With neither translation nor streaming the
     * service leaves the foreground, stops itself and releases the wake lock; otherwise it posts
     * the ongoing notification with a stop-all action. Returns false when destroyed or when
     * entering the foreground throws, which startSession treats as a failed start.
     */
    public final boolean updateForeground() {
        if (destroyed) {
            return false;
        }
        SessionState status = this.status;
        if (!status.translating && !status.streaming) {
            if (inForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                inForeground = false;
                stopSelf();
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return true;
        }
        try {
            PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 201326592);
            PendingIntent stopIntent = PendingIntent.getService(this, 1,
                    new Intent(this, SessionService.class).setAction("STOP_ALL"), 201326592);
            Notification.Builder builder = new Notification.Builder(this, "live")
                    .setSmallIcon(R.drawable.ic_live).setContentTitle("\u4e00\u82c7");
            String text;
            if (externalAudio) {
                text = "\u5916\u63a5\u540c\u4f20\u8fd0\u884c\u4e2d \u00b7 \u63a5\u6536\u7aef\u5c1a\u5f85\u9a8c\u8bc1";
            } else {
                SessionState current = this.status;
                text = current.streaming ? current.translating
                        ? "\u76f4\u64ad\u4e0e\u540c\u4f20\u8fd0\u884c\u4e2d \u00b7 \u624b\u673a\u4e0d\u64ad\u653e\u8bd1\u58f0"
                        : "\u76f4\u64ad\u8fd0\u884c\u4e2d \u00b7 \u5f53\u524d\u65e0\u8bd1\u58f0"
                        : "\u540c\u4f20\u8fd0\u884c\u4e2d \u00b7 \u5c1a\u672a\u53d1\u9001\u76f4\u64ad";
            }
            Notification notification = builder.setContentText(text).setContentIntent(activity).setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(null, "\u505c\u6b62\u5168\u90e8", stopIntent).build())
                    .build();
            // The foreground service type is a bit mask on API 30 and above, one bit for
            // translating with a second bit OR-ed in for streaming; older releases pass 0.
            int serviceType;
            if (Build.VERSION.SDK_INT >= 30) {
                SessionState current = this.status;
                if (current.translating) {
                    serviceType = 128;
                } else {
                    serviceType = 0;
                }
                if (current.streaming) {
                    serviceType |= 0x40;
                }
            } else {
                serviceType = 0;
            }
            startService(new Intent(this, SessionService.class));
            startForeground(1, notification, serviceType);
            inForeground = true;
            // The wake lock is not reference counted (see onCreate), so repeated calls do not
            // stack holds and one release frees it; each hold carries a 600000 ms, ten-minute
            // timeout.
            wakeLock.acquire(600000L);
            return true;
        } catch (Exception e) {
            this.status.message = "\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u91c7\u96c6\uff0c\u8bf7\u56de\u5230\u5e94\u7528\u5e76\u68c0\u67e5\u6743\u9650";
            return false;
        }
    }

    public final JSONArray products() {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONArray items = store.loadKnowledge(account.getString("account_id"), "products").optJSONArray("products");
                    return items == null ? new JSONArray() : items;
                } catch (Exception e) {
                    return new JSONArray();
                }
            }
        }
        return new JSONArray();
    }

    /**
     * Reports hosted state in one of three forms: an unconfirmed start intent gives pending_start
     * true, no stored session id gives a null session, and otherwise the session is fetched with
     * ApiOperationTask 4.
     */
    public final void restoreHostedState(ServiceResultCallback callback) {
        try {
            JSONObject hosted = store.loadKnowledge(account.getString("account_id"), "hostedstate");
            String sessionId = hosted.optString("sessionId");
            if (hosted.has("intent")) {
                notifyResult(callback, true, "", new JSONObject().put("pending_start", true));
                return;
            }
            if (sessionId.isEmpty()) {
                notifyResult(callback, true, "", new JSONObject().put("session", JSONObject.NULL));
                return;
            }
            submitAccountAction(new HostedResultHandler(this, callback, 3), new ApiOperationTask(4, sessionId));
        } catch (Exception e) {
            notifyResult(callback, false, "\u8bf7\u767b\u5f55\u5e76\u68c0\u67e5\u6258\u7ba1\u672c\u573a\u8bb0\u5f55", null);
        }
    }

    /**
     * Describes whether a voice audition can run. It is available with an account and a selected
     * connection that has config, when either the provider is "qwen" with speech output supported
     * for a target language other than "zh", or it is "volcengine" with a language the TTS socket
     * supports, and no hosted session is running. Missing values default to language "en", the
     * listed voice and speed 1.0.
     */
    public final JSONObject voicePreviewStatus() {
        JSONObject result = new JSONObject();
        try {
            JSONObject connection = selectedConnection();
            JSONObject config;
            if (connection == null) {
                config = null;
            } else {
                config = connection.optJSONObject("config");
            }
            String language = "en";
            if (connection != null) {
                language = connection.optString("targetLanguage", "en");
            }
            String provider;
            if (connection == null) {
                provider = "";
            } else {
                provider = connection.optString("provider");
            }
            boolean qwen = "qwen".equals(provider);
            JSONObject account = this.account;
            boolean available;
            if (account != null && connection != null && config != null
                    && (qwen ? ProviderCatalog.supportsSpeechOutput("qwen", language) && !"zh".equals(language)
                    : "volcengine".equals(provider) && BytedanceTtsSocket.isSupportedLanguage(language))) {
                PendingSession membership = membershipSession;
                available = membership == null || membership.hostedSessionId.isEmpty();
            } else {
                available = false;
            }
            result.put("scope", accountKey()).put("available", available).put("provider", provider)
                    .put("connectionId", connection != null ? connection.optString("id") : "")
                    .put("reason",
                    available
                    ? qwen
                    ? "\u4f7f\u7528\u5f53\u524d\u5343\u95ee\u8fde\u63a5\u751f\u6210\u8bd1\u58f0\uff0c\u6309\u670d\u52a1\u5546\u7528\u91cf\u8ba1\u8d39\u3002"
                    : "\u8bd5\u542c\u4f7f\u7528\u8c46\u5305\u72ec\u7acb\u914d\u97f3\u670d\u52a1\uff0c\u6309\u670d\u52a1\u5546\u7528\u91cf\u8ba1\u8d39\u3002"
                    : "\u5f53\u524d\u8fde\u63a5\u6216\u8bed\u8a00\u4e0d\u652f\u6301\u8bd5\u542c\uff1b\u5343\u95ee\u56fa\u5b9a\u4e2d\u6587\u6837\u672c\u9700\u9009\u62e9\u5176\u4ed6\u53ef\u8bd1\u58f0\u8bed\u8a00\u3002")
                    .put("language", language)
                    .put("voice",
                    config != null ? config.optString("ttsVoice", "en_female_dacey_uranus_bigtts")
                    : "en_female_dacey_uranus_bigtts")
                    .put("speed", config != null ? config.optDouble("speechRate", 1.0) : 1.0)
                    .put("splitTtsEnabled", config != null && config.optBoolean("splitTtsEnabled"))
                    .put("previewState", previewState);
            SessionState status = this.status;
            // busy is true when an audition, account action, stream or translation is running.
            boolean busy = previewPlayer != null || status.accountBusy || status.streaming || status.translating;
            result.put("busy", busy);
        } catch (Exception e) {
            // Whatever was filled in before the failure is returned.
        }
        return result;
    }

    public final JSONObject readKnowledge(String name) {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    return store.loadKnowledge(account.getString("account_id"), name);
                } catch (Exception e) {
                    status.message = "\u77e5\u8bc6\u8d44\u6599\u65e0\u6cd5\u89e3\u5bc6\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d";
                    publishStatus();
                    return new JSONObject();
                }
            }
        }
        return new JSONObject();
    }

    public final void loadAccountState(AccountCallback callback) {
        submitAccountAction(new AccountStateHandler(this, callback, 1), new RequestHandler2(24));
    }

    /**
     * Called once the server has accepted a registration (the code was spent there); the new
     * account is then logged in with its password, at the base the registration went to.
     */
    public final void register(String base, String phone, String password) {
        login(base, phone, password);
    }

    /**
     * Starts a password login when nothing is logged in or busy. The base must normalize as a
     * service URL, the trimmed account name must be non-empty with at most 254 characters counted
     * before trimming, and the password must have 1 to 64 characters. authEpoch advances before
     * the request so earlier account requests no longer match; failing to read the installation id
     * undoes the busy state.
     */
    public final void login(String base, String accountName, String password) {
        if (canChangeAccount() && store != null) {
            if (account != null) {
                this.status.accountMessage = "\u8bf7\u5148\u9000\u51fa\u5f53\u524d\u8d26\u53f7";
                publishStatus();
                return;
            }
            String normalizedBase;
            try {
                normalizedBase = MembershipApiClient.normalizeServiceUrl(base.trim());
            } catch (Exception e) {
                this.status.accountMessage = "\u8bf7\u586b\u5199\u6709\u6548\u7684 HTTPS \u4f1a\u5458\u670d\u52a1\u5730\u5740";
                publishStatus();
                return;
            }
            if (!accountName.trim().isEmpty() && accountName.length() <= 254 && !password.isEmpty()
                    && password.length() <= 64) {
                SessionState status = this.status;
                status.accountBusy = true;
                status.accountMessage = "\u6b63\u5728\u767b\u5f55\u2026";
                publishStatus();
                long epoch = authEpoch += 1L;
                String installationId;
                try {
                    installationId = store.installId();
                } catch (Exception e) {
                    SessionState current = this.status;
                    current.accountBusy = false;
                    current.accountMessage = "\u65e0\u6cd5\u8bfb\u53d6\u5b89\u88c5\u6807\u8bc6";
                    publishStatus();
                    return;
                }
                ioExecutor.execute(new AccountRequestTask(this, normalizedBase, accountName, password, installationId,
                        epoch));
                return;
            }
            this.status.accountMessage = "\u8bf7\u586b\u5199\u8d26\u53f7\u548c\u5bc6\u7801";
            publishStatus();
        }
    }

    /**
     * account must not be null; each caller here checks it first.
     */
    public final MembershipApiClient membershipClient() {
        return new MembershipApiClient(account.optString("base"), account.optString("access_token"));
    }

    /**
     * Without an account the last base saved in the "ui" preferences is offered instead.
     */
    public final String membershipBase() {
        if (account == null) {
            return getSharedPreferences("ui", MODE_PRIVATE).getString("membership_base", "");
        }
        return account.optString("base");
    }

    public final JSONObject memoryStatus() {
        try {
            if (sessionMemory == null) {
                return new JSONObject().put("active", false).put("persisted", false);
            }
            return sessionMemory.status();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Opens a provider connection for run epoch. The connection and options are kept so a recovery
     * can reopen with the same settings, and a "qwen" provider turns on output debugging and
     * evictOldest in both audio queues. The "original" output mode captures the microphone
     * directly without a translation session; otherwise "volcengine" builds a split TTS session or
     * a combined session and any other provider a QwenRealtimeSession, without starting capture
     * here.
     */
    public final void openTranslation(long epoch, JSONObject connection, JSONObject options) {
        // Callbacks in SessionCallbacks carry nextConnection. Anything from the previous
        // connection is dropped by the epoch checks.
        long nextConnection = connectionEpoch + 1L;
        connectionEpoch = nextConnection;
        this.activeConnection = connection;
        this.sessionOptions = options;
        LiveStreamController output = externalOutput;
        boolean qwen = "qwen".equals(connection.optString("provider"));
        LiveStreamController.assertMainThread();
        output.debugEnabled = qwen;
        TranslationAudioOutput audio = output.audioSession;
        if (audio != null) {
            synchronized (audio.lock) {
                AudioSessionQueue queue = audio.sentenceBuffer;
                synchronized (queue) {
                    queue.evictOldest = qwen;
                }
            }
        }
        CancellableWorker player = output.channelSession;
        if (player != null) {
            synchronized (player.lock) {
                AudioSessionQueue queue = player.timer;
                synchronized (queue) {
                    queue.evictOldest = qwen;
                }
            }
        }
        boolean original = "original".equals(connection.optString("outputMode"));
        if (original) {
            ttsMuted = false;
            restartAudioCapture(epoch);
            return;
        }
        String provider = connection.optString("provider", "qwen");
        // Voice output needs the "voice" output mode and a track not marked degraded.
        boolean voice = "voice".equals(connection.optString("outputMode", "voice")) && !trackState.degraded;
        String language = connection.optString("targetLanguage", "en");
        JSONObject config = connection.optJSONObject("config");
        if (config == null) {
            stopSession("\u540c\u4f20\u8fde\u63a5\u914d\u7f6e\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e");
            return;
        }
        // Hotwords come from the current product, stored terms, this run's corrections and the
        // session context; if building them throws, the connection opens without hotwords.
        String[][] hotwords;
        try {
            JSONObject product = currentProduct();
            JSONObject terms = readKnowledge("terms");
            JSONArray currentCorrections = corrections;
            JSONObject context = sessionContext;
            long now = System.currentTimeMillis();
            hotwords = HotwordBuilder.build(product, terms, currentCorrections, language, context, now);
        } catch (Exception e) {
            hotwords = null;
        }
        if ("volcengine".equals(provider)) {
            ttsMuted = !voice;
            String apiKey = config.optString("apiKey", "");
            String appId = config.optString("appId", "");
            String appKey = config.optString("appKey", "");
            String accessKey = config.optString("accessKey", "");
            try {
                SessionCallbacks events = new SessionCallbacks(this, epoch, nextConnection, 0);
                // The split TTS session is used only when voice is on and splitTtsEnabled is set;
                // otherwise the combined session gets the configured resource id or the default
                // one.
                translationSession = voice && config.optBoolean("splitTtsEnabled")
                        ? new TtsSession(config, language, hotwords, events)
                        : new VolcTranslateSession(config.optString("resourceId", "volc.service_type.10053"), apiKey, appId,
                        appKey, accessKey, language, voice, hotwords, events);
            } catch (Exception e) {
                stopSession("\u8c46\u5305\u8fde\u63a5\u914d\u7f6e\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u51ed\u636e\u548c\u8bed\u8a00");
                return;
            }
        } else {
            ttsMuted = !voice;
            try {
                // region, workspaceId and apiKey are required; a missing one throws and ends the
                // run with the configuration message.
                translationSession = new QwenRealtimeSession(config.getString("region"),
                        config.getString("workspaceId"), config.getString("apiKey"), language, voice, options,
                        hotwords, new SessionCallbacks(this, epoch, nextConnection, 1));
            } catch (Exception e) {
                stopSession("\u540c\u4f20\u8fde\u63a5\u914d\u7f6e\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e");
            }
        }
    }

    /**
     * Returns a request id for a business action that stays the same across retries. The action
     * must consist of 1 to 80 characters from [A-Za-z0-9._:-] and the canonical parameters must
     * fit in 8192 UTF-8 bytes; the pair is then fingerprinted. A stored match not yet terminal
     * returns its id, while a terminal match is removed and a fresh UUID recorded. The store is
     * saved on every successful call.
     */
    public final String requestIntent(String action, JSONObject parameters) throws JSONException {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                JSONObject saved = store.loadKnowledge(account.getString("account_id"), "requestintents");
                if (!action.matches("[A-Za-z0-9._:-]{1,80}") || parameters == null) {
                    throw RequestIntents.invalid();
                }
                String canonical = RequestIntents.canonicalJson(0, parameters);
                if (canonical.getBytes(StandardCharsets.UTF_8).length > 8192) {
                    throw RequestIntents.invalid();
                }
                String fingerprint = RequestIntents.fingerprint(action + "\n" + canonical);
                JSONObject intents = RequestIntents.copyStore(saved);
                JSONArray items = intents.getJSONArray("items");
                IntentRecord record = null;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!action.equals(item.getString("action")) || !fingerprint.equals(item.getString("fingerprint"))) {
                        continue;
                    }
                    if (!item.getBoolean("terminalObserved")) {
                        record = new IntentRecord(item.getString("requestId"), intents);
                    } else {
                        items.remove(i);
                    }
                    break;
                }
                // When the list holds exactly 64 records, the first terminal one (the oldest by
                // insertion) makes room; if none is terminal the request is refused, so 64 pending
                // intents block a new action.
                if (record == null) {
                    if (items.length() == 64) {
                        int terminal = -1;
                        for (int i = 0; i < items.length(); i++) {
                            if (items.getJSONObject(i).getBoolean("terminalObserved")) {
                                terminal = i;
                                break;
                            }
                        }
                        if (terminal < 0) {
                            ErrorLogger.rejectLimit("\u5f85\u786e\u8ba4\u4e1a\u52a1\u8bf7\u6c42\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u5148\u5237\u65b0\u5df2\u6709\u8ba2\u5355\u6216\u9000\u6b3e\u72b6\u6001");
                            return null;
                        }
                        items.remove(terminal);
                    }
                    String requestId = UUID.randomUUID().toString();
                    items.put(new JSONObject().put("action", action).put("fingerprint", fingerprint)
                            .put("parameters", new JSONObject(canonical)).put("requestId", requestId)
                            .put("entityId", "").put("state", "UNKNOWN").put("terminalObserved", false));
                    record = new IntentRecord(requestId, intents);
                }
                this.store.saveKnowledge(account.getString("account_id"), "requestintents", record.data);
                return record.id;
            }
        }
        ErrorLogger.reject("\u8bf7\u5148\u767b\u5f55");
        return null;
    }

    /**
     * With external audio the failure handler becomes the stop listener before startAudio, so a
     * stop during preparation reports its reason to the caller; start is handed over wrapped in
     * TaskRunnable2. Without external audio start runs at once.
     */
    public final void prepareExternalOutput(long epoch, Runnable start, Consumer onFailure) {
        if (!externalAudio) {
            start.run();
            return;
        }
        stopListener = onFailure;
        publishStatus();
        try {
            externalOutput.startAudio(inputDeviceId, outputDeviceId, new TaskRunnable2(this, epoch, start, 4));
        } catch (RuntimeException e) {
            stopSession("\u5916\u63a5\u97f3\u9891\u65e0\u6cd5\u51c6\u5907\uff0c\u672a\u5f00\u59cb\u540c\u4f20\uff1b\u8bf7\u68c0\u67e5\u6240\u9009\u8bbe\u5907\u4e0e\u97f3\u9891\u5360\u7528");
        }
    }

    /**
     * Hashes the JSON text together with accountKey, so the same content yields different keys
     * under different accounts; null yields "".
     */
    public final String contentKey(JSONObject value) {
        if (value == null) {
            return "";
        }
        return LanguageDetector.sha256Hex(accountKey() + "\n" + value.toString());
    }

    /**
     * The text round trip returns a copy, so callers cannot change the stored comment objects.
     */
    public final JSONArray commentList() {
        try {
            return new JSONArray(new JSONArray(comments.values()).toString());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Decides under the engine monitor whether a chat comment gets an automatic reply, then queues
     * it outside the monitor. It is ignored when the engine is not ready for this scope and room,
     * sanitizing fails (limits 500, 160 and 200), the normalized text is among recent digests, its
     * dedupe key was seen, classification is ambiguous without an enabled match, nothing matches,
     * or 50 replies are pending. Only an intent named "high" with a non-empty code yields a reply.
     */
    public final void handleComment(String commentId, String author, String text, String roomId) {
        String scope = accountKey();
        LanguageDetector engine = this.autoReplyEngine;
        Entitlement decision;
        synchronized (engine) {
            LanguageInfo intent = LanguageDetector.detectLanguage(text);
            decide:
            {
                if (!(engine.ready && engine.venueKey.equals(scope) && engine.deviceKey.equals(roomId))) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                engine.expireStale();
                String cleanText;
                String speaker;
                String key;
                try {
                    cleanText = LanguageDetector.sanitize(text, 500, false);
                    speaker = author.trim().isEmpty() ? "anonymous" : LanguageDetector.sanitize(author, 160, false);
                    key = commentId.trim().isEmpty() ? "" : LanguageDetector.sanitize(commentId, 200, false);
                } catch (IllegalArgumentException e) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                String normalized = QuestionClassifier.normalize(cleanText);
                if (engine.recentDigests.containsKey(LanguageDetector.sha256Hex(normalized))) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                // The dedupe key is the comment id when present, otherwise speaker and normalized
                // text joined by a NUL. It is recorded before classification, so a repeat of an
                // ignored comment is ignored too, and the oldest keys are dropped once more than
                // 3000 are held.
                String dedupeKey = LanguageDetector.sha256Hex(key.isEmpty() ? speaker + "\0" + normalized : key);
                if (engine.issuedTokens.containsKey(dedupeKey)) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                LinkedHashMap seen = engine.issuedTokens;
                seen.put(dedupeKey, System.currentTimeMillis());
                Iterator iterator = seen.keySet().iterator();
                while (seen.size() > 3000 && iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
                ClassificationDecision resolved = QuestionClassifier.resolve(engine.fixedAnswers, cleanText);
                NamedFlag match = resolved == null ? null
                        : new NamedFlag(resolved.categoryId, resolved.categoryLabel, resolved.reply, resolved.manual, resolved.reason);
                if ("ambiguous".equals(QuestionClassifier.classify(cleanText).status) && (match == null || !match.enabled)) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                if (match == null) {
                    decision = engine.newIgnoreEntry(null, intent);
                    break decide;
                }
                if ("high".equals(intent.name) && !intent.code.isEmpty()) {
                    if (engine.pendingSlots.size() >= 50) {
                        decision = engine.newIgnoreEntry(match, intent);
                        break decide;
                    }
                    long generation = engine.generation;
                    String replyId = UUID.randomUUID().toString();
                    long now = System.currentTimeMillis();
                    decision = new Entitlement("reply", match, intent, generation, replyId, now);
                    engine.pendingSlots.put(replyId, new NodeHolder(decision));
                    break decide;
                }
                decision = engine.newIgnoreEntry(match, intent);
            }
        }
        // Ignored decisions end here; a reply is queued under "auto:<commentId>", so each comment
        // has at most one automatic reply in flight.
        if (!"reply".equals(decision.name)) {
            return;
        }
        ConnectionReadyCheck sink = new ConnectionReadyCheck(this, decision);
        queueRequest("auto:".concat(commentId), new DeliveryCallback(this, decision, scope, roomId, commentId),
                new PreviewRequest(this, sink, commentId, author, decision, roomId));
    }

    /**
     * Id of the current stream segment of a QwenRealtimeSession, or -1 for any other session or
     * when no segment is open.
     */
    public final long currentSegmentId() {
        AudioSink session = translationSession;
        boolean qwenSession = session instanceof QwenRealtimeSession;
        long id = -1L;
        if (qwenSession) {
            QwenRealtimeSession qwen = (QwenRealtimeSession) session;
            synchronized (qwen.lock) {
                StreamState current = qwen.current;
                if (current != null) {
                    id = current.id;
                }
                return id;
            }
        }
        return -1L;
    }

    /**
     * Like connections but returns the public settings; a failure sets the message without
     * publishing it.
     */
    public final JSONObject translationSettings() {
        if (account != null && store != null) {
            try {
                return ConnectionSettings.publicSettings(loadConnectionConfig());
            } catch (Exception e) {
                status.message = "\u540c\u4f20\u8bbe\u7f6e\u65e0\u6cd5\u89e3\u5bc6\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d";
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * The returned object carries a keySaved flag in place of the stored apiKey.
     */
    public final JSONObject ocrSettings() {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONObject settings = store.loadKnowledge(account.getString("account_id"), "ocrsettings");
                    settings.put("keySaved", !settings.optString("apiKey").isEmpty());
                    settings.remove("apiKey");
                    return settings;
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Runs one account action at a time on ioExecutor. accountBusy refuses overlapping actions and
     * is published as true before the task is queued; the auth epoch and token are captured, so
     * the task carries the login it started under.
     */
    public final void submitAccountAction(ServiceResultCallback callback, RequestHandler task) {
        if (!destroyed && account != null && store != null) {
            if (status.accountBusy) {
                notifyResult(callback, false, "\u6b63\u5728\u5904\u7406\u5176\u4ed6\u8d26\u53f7\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u5019",
                        null);
                return;
            }
            MembershipApiClient client = membershipClient();
            long epoch = this.authEpoch;
            String token = account.optString("access_token");
            status.accountBusy = true;
            publishStatus();
            ioExecutor.execute(new SessionTask(this, epoch, token, task, client, callback));
            return;
        }
        notifyResult(callback, false, "\u8bf7\u5148\u767b\u5f55\u4f1a\u5458\u8d26\u53f7", null);
    }

    /**
     * Each of the four secret fields is replaced by a "<name>Saved" flag, for example a non-empty
     * qwenKey becomes qwenKeySaved true.
     */
    public final JSONObject textSettings() {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONObject settings = store.loadKnowledge(account.getString("account_id"), "textsettings");
                    String[] secretKeys = {"qwenKey", "tikKey", "cookie", "contextMemoryApiKey"};
                    for (int i = 0; i < 4; i++) {
                        String key = secretKeys[i];
                        settings.put(key + "Saved", !settings.optString(key).isEmpty());
                        settings.remove(key);
                    }
                    return settings;
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Applies a change of account scope. When accountKey differs from the last one handled,
     * everything bound to the old account is dropped: trial state, OCR session, audition, product
     * and corrections, session context, memory, chat state and import drafts. The login fields in
     * status are refreshed on every call; with no account before and after, both keys are "" and
     * nothing is reset.
     */
    public final void updateAccountState() {
        String scope = accountKey();
        boolean same = scope.equals(this.accountScope);
        if (!same) {
            trialQuoteId = "";
            trialArmed = false;
            trialSessionEpoch = -1L;
            SessionState status = this.status;
            if (!status.translating) {
                status.state = "IDLE";
            }
            CloudProductImporter ocr = ocrSession;
            if (ocr != null) {
                ocr.close();
            }
            ocrSession = null;
            stopPreview();
            currentProductId = "";
            corrections = new JSONArray();
            ArrayList<String> keys = new ArrayList<>();
            // Keys are collected first and removed afterwards, so the key set is not changed while
            // it is being iterated.
            sessionContext.keys().forEachRemaining(new CollectingConsumer(1, keys));
            for (int i = 0; i < keys.size(); i++) {
                sessionContext.remove(keys.get(i));
            }
            MemoryOrganizer memory = this.sessionMemory;
            this.sessionMemory = null;
            if (memory != null) {
                memory.close();
            }
            clearState();
            importDrafts = null;
            importScope = "";
            this.accountScope = scope;
        }
        this.status.loggedIn = account != null;
        this.status.accountId = account != null ? account.optString("account_id") : "";
    }

    /**
     * True only while this run and recovery are current, translating and not stopping, the
     * membership is open and belongs to the current login, and the lease clock is active and not
     * expired. When only the lease fails, it starts a graceful stop before returning false.
     */
    public final boolean shouldKeepTranslating(long epoch, long recovery) {
        if (!destroyed && sessionEpoch == epoch && recoveryEpoch == recovery && status.translating && !stopping) {
            PendingSession membership = membershipSession;
            if (membership != null && !membership.closed) {
                PendingSession current = membershipSession;
                if (isCurrentSession(current.authEpoch, current.accessToken)) {
                    long now = SystemClock.elapsedRealtime();
                    if (membershipSession.clock.isActive(now) && !membershipSession.clock.isExpired(now)) {
                        return true;
                    }
                    stopTranslation("\u4f1a\u5458\u5bbd\u9650\u671f\u7ed3\u675f\uff0c\u505c\u6b62\u6062\u590d\u5e76\u6536\u5c3e\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
                }
            }
        }
        return false;
    }

    /**
     * Applies stored subtitle settings to the output. Mode 3 always disables subtitles; the size
     * must be 18 to 72 and the position "top" or "bottom", with defaults 36 and "bottom".
     * lastPublished is cleared so the same text is drawn again with the new style. An invalid
     * value, such as size 80, is rejected and nothing changes.
     */
    public final void applySubtitleSettings() {
        JSONObject settings = outputSettings();
        LiveStreamController output = externalOutput;
        boolean enabled;
        if (trackState.mode != 3) {
            enabled = settings.optBoolean("enabled", true);
        } else {
            enabled = false;
        }
        int fontSize = settings.optInt("fontSize", 36);
        String position = settings.optString("position", "bottom");
        LiveStreamController.assertMainThread();
        if (fontSize >= 18 && fontSize <= 72 && ("top".equals(position) || "bottom".equals(position))) {
            output.subtitlesEnabled = enabled;
            output.subtitleSize = fontSize;
            output.subtitlePosition = position;
            String text = output.lastSubtitle;
            output.lastPublished = "";
            output.publishSubtitle(text);
            return;
        }
        ErrorLogger.reject("\u5b57\u5e55\u5b57\u53f7\u6216\u4f4d\u7f6e\u65e0\u6548");
    }

    /**
     * The RTMP stream is up (MainActivity's stream start): its new overlay takes the stored
     * subtitle settings and draws the current subtitle.
     */
    public final void onStreamStarted() {
        applySubtitleSettings();
    }

    /**
     * Swaps the hotword vocabulary of a running QwenRealtimeSession without closing it. After
     * checkVocabularySwitch passes, hotwords are built for the new product and corrections, a new
     * switch generation is taken, and a slot is reserved under the session lock, where the
     * readiness conditions are checked again since the session may have moved on. currentProductId
     * is not changed here; product and corrections travel in the SubtitleRequest.
     */
    public final void switchVocabulary(String productId, JSONArray sessionCorrections) throws JSONException {
        checkVocabularySwitch();
        JSONObject context = new JSONObject(sessionContext.toString()).put("product", productId);
        String[][] hotwords = HotwordBuilder.build(
                productId.isEmpty() ? null : ContinuationHelpers.findProduct(productId, readKnowledge("products")),
                readKnowledge("terms"), sessionCorrections, this.activeConnection.optString("targetLanguage", "en"),
                context, System.currentTimeMillis());
        QwenRealtimeSession qwen = (QwenRealtimeSession) translationSession;
        long session = this.sessionEpoch;
        long connection = this.connectionEpoch;
        long generation = this.vocabularySwitchGeneration + 1L;
        this.vocabularySwitchGeneration = generation;
        switchingVocabulary = true;
        status.message = "\u6b63\u5728\u51c6\u5907\u65b0\u8bcd\u6599\uff0c\u539f\u4f1a\u8bdd\u6301\u7eed\u6536\u97f3\uff1b\u8bf7\u4fdd\u6301\u505c\u987f\u76f4\u5230\u63d0\u793a\u5b8c\u6210";
        publishStatus();
        SubtitleRequest callback = new SubtitleRequest(this, session, connection, qwen, generation,
                productId, sessionCorrections, context);
        StreamState slot;
        synchronized (qwen.lock) {
            StreamState current;
            Long start;
            if (!qwen.closed && !qwen.closing && qwen.pending == null && (current = qwen.current).ready
                    && QwenRealtimeSession.isIdle(current) && !QwenRealtimeSession.hasPendingOutput(qwen.current)
                    && qwen.pendingRequests == 0
                    && (start = qwen.current.queue.nextCommitTime(qwen.clock.getAsLong())) != null) {
                slot = new StreamState(qwen.slotCounter += 1L);
                slot.timestamp = start;
                slot.listener = callback;
                qwen.pending = slot;
            } else {
                slot = null;
            }
        }
        // Without a slot the callback hears the failure at once; when openSlot throws, the slot is
        // abandoned only if it is still the pending one.
        if (slot == null) {
            callback.dispatch("\u4e3b\u64ad\u8bed\u97f3\u6216\u4e91\u7aef\u8bd1\u6587\u5c1a\u672a\u6536\u5c3e\uff0c\u8bf7\u505c\u987f\u540e\u91cd\u8bd5",
                    false);
        } else {
            try {
                qwen.openSlot(slot, hotwords);
            } catch (Exception e) {
                boolean abandoned;
                synchronized (qwen.lock) {
                    abandoned = slot == qwen.pending;
                    if (abandoned) {
                        qwen.pending = null;
                    }
                }
                if (abandoned) {
                    qwen.abandonSlot(slot,
                            "\u65b0\u8bcd\u6599\u4f1a\u8bdd\u672a\u80fd\u5efa\u7acb\uff0c\u5df2\u4fdd\u7559\u539f\u4f1a\u8bdd");
                }
            }
        }
        // Watchdog: after 15000 ms a DelayedTask abandons the slot if this switch is still current
        // and its slot still pending.
        mainHandler.postDelayed(new DelayedTask(this, session, connection, qwen, generation), 15000L);
    }

    /**
     * Runs an account flow that may happen without a login. BIND_EMAIL and CANCEL_ACCOUNT need a
     * login and no running translation or stream, and carry the access token; other actions get a
     * null token. The base is trimmed and normalized, and authEpoch is captured for
     * AccountFlowTask.
     */
    public final void submitAccountAction(String base, String identifier, String secret, String action,
            ServiceResultCallback callback) {
        AccountClient store = this.store;
        if (store != null && !this.status.accountBusy) {
            boolean authenticated = "BIND_EMAIL".equals(action) || "CANCEL_ACCOUNT".equals(action);
            if (authenticated) {
                if (account == null) {
                    notifyResult(callback, false, "\u8bf7\u5148\u767b\u5f55\u5e76\u505c\u6b62\u540c\u4f20\u548c\u76f4\u64ad", null);
                    return;
                }
                SessionState status = this.status;
                if (status.translating || status.streaming) {
                    notifyResult(callback, false, "\u8bf7\u5148\u767b\u5f55\u5e76\u505c\u6b62\u540c\u4f20\u548c\u76f4\u64ad", null);
                    return;
                }
            }
            String normalizedBase;
            try {
                normalizedBase = MembershipApiClient.normalizeServiceUrl(base == null ? "" : base.trim());
            } catch (Exception e) {
                notifyResult(callback, false, "\u8bf7\u5148\u586b\u5199\u6709\u6548\u7684 HTTPS \u4f1a\u5458\u670d\u52a1\u5730\u5740",
                        null);
                return;
            }
            String token = authenticated && account != null ? account.optString("access_token") : null;
            long epoch = this.authEpoch;
            ioExecutor.execute(new AccountFlowTask(this, normalizedBase, token, identifier, secret, action, epoch,
                    callback));
            return;
        }
        notifyResult(callback, false, "\u6b63\u5728\u5904\u7406\u5176\u4ed6\u8d26\u53f7\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u5019", null);
    }

    /**
     * A read failure goes to ErrorLogger.reject and null is returned, while no account or store
     * gives an empty object.
     */
    public final JSONObject autoReplies() {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    return store.loadKnowledge(account.getString("account_id"), "autoreplies");
                } catch (Exception e) {
                    ErrorLogger.reject("\u56fa\u5b9a\u8bdd\u672f\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u672c\u673a\u5b58\u50a8");
                    return null;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Guard for a live vocabulary switch that returns normally only when a switch can start now.
     * Eligible means translating, not stopping or switching, capture running, a
     * QwenRealtimeSession outside mode 3, an ordinary membership run and a selected connection of
     * provider "qwen". An eligible session that is busy, with output or requests pending or no
     * commit time, gets one rejection message; anything else gets the other.
     */
    public final void checkVocabularySwitch() {
        if (status.translating && !stopping && !switchingVocabulary && audioRecord != null && activeConnection != null) {
            AudioSink session = translationSession;
            if (session != null && session instanceof QwenRealtimeSession && trackState.mode != 3) {
                PendingSession membership = membershipSession;
                if (membership != null && membership.hostedSessionId.isEmpty()) {
                    JSONObject connection = selectedConnection();
                    if ("qwen".equals(connection != null ? connection.optString("provider", "qwen") : "qwen")) {
                        QwenRealtimeSession qwen = (QwenRealtimeSession) translationSession;
                        boolean ready;
                        synchronized (qwen.lock) {
                            StreamState current;
                            ready = !qwen.closed && !qwen.closing && qwen.pending == null
                                    && (current = qwen.current).ready && QwenRealtimeSession.isIdle(current)
                                    && !QwenRealtimeSession.hasPendingOutput(qwen.current)
                                    && qwen.pendingRequests == 0
                                    && qwen.current.queue.nextCommitTime(qwen.clock.getAsLong()) != null;
                        }
                        if (ready) {
                            return;
                        }
                        ErrorLogger.reject("\u8bf7\u505c\u987f\u7247\u523b\uff0c\u7b49\u5f53\u524d\u539f\u8bdd\u7ffb\u8bd1\u5b8c\u6210\u540e\u518d\u6362\u5165");
                        return;
                    }
                }
            }
        }
        ErrorLogger.reject("\u5f53\u524d\u4f1a\u8bdd\u5c1a\u672a\u5c31\u7eea\u6216\u4e0d\u652f\u6301\u5728\u64ad\u6362\u5165\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u505c\u6b62\u540e\u66f4\u65b0");
    }

    /**
     * Creates the single OCR session for scope, which must still be the current account, while the
     * account is idle; region defaults to "beijing".
     */
    public final CloudProductImporter startOcr(String scope) {
        if (scope != null && scope.equals(accountKey()) && account != null && ocrSession == null && canChangeAccount()) {
            try {
                JSONObject settings = store.loadKnowledge(account.getString("account_id"), "ocrsettings");
                return ocrSession = new CloudProductImporter(settings.optString("region", "beijing"),
                        settings.optString("workspace"), settings.optString("apiKey"));
            } catch (Exception e) {
                ErrorLogger.reject("\u8bf7\u5148\u4fdd\u5b58\u6709\u6548\u7684\u4e91\u7aef\u8bc6\u522b\u8bbe\u7f6e");
                return null;
            }
        }
        ErrorLogger.reject("\u8bf7\u5728\u5f53\u524d\u8d26\u53f7\u7a7a\u95f2\u65f6\u5f00\u59cb\u8d44\u6599\u8bc6\u522b");
        return null;
    }

    /**
     * Returns normally only when scope is non-empty, equals the current accountKey and nothing is
     * running; a busy service and a changed account get different rejection messages.
     */
    public final void checkOutputMode(String scope) {
        if (!destroyed && store != null && scope != null && !scope.isEmpty() && scope.equals(accountKey())) {
            SessionState status = this.status;
            if (!status.translating && !status.streaming && !status.accountBusy) {
                return;
            }
            ErrorLogger.reject("\u8bf7\u5148\u505c\u6b62\u540c\u4f20\u548c\u76f4\u64ad\uff0c\u518d\u7f16\u8f91\u77e5\u8bc6\u8d44\u6599");
            return;
        }
        ErrorLogger.reject("\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8d44\u6599");
    }

    /**
     * Replaces the session memory for a run. The old one is closed first; with
     * contextMemoryEnabled off the run has none. The new memory is bound to a hash of accountKey
     * and the session id, given the products, and assigned before syncProductKnowledge, which
     * reads the field. A failure sets a message and translation continues without memory.
     */
    public final void openSessionMemory(String sessionId) {
        MemoryOrganizer old = this.sessionMemory;
        this.sessionMemory = null;
        if (old != null) {
            old.close();
        }
        try {
            JSONObject settings = store.loadKnowledge(account.getString("account_id"), "textsettings");
            if (!settings.optBoolean("contextMemoryEnabled")) {
                return;
            }
            String scopeHash = ContinuationHelpers.hashAccountKey(accountKey());
            MemoryOrganizer memory = new MemoryOrganizer(settings.getString("contextMemoryEndpoint"),
                    settings.getString("contextMemoryApiKey"), scopeHash);
            memory.bindSession(scopeHash, sessionId);
            memory.syncProducts(products());
            memory.selectProduct(currentProductId);
            this.sessionMemory = memory;
            syncProductKnowledge();
        } catch (Exception e) {
            status.accountMessage = "\u672c\u573a\u8bb0\u5fc6\u914d\u7f6e\u4e0d\u53ef\u7528\uff0c\u540c\u4f20\u7ee7\u7eed";
            publishStatus();
        }
    }

    /**
     * Reopens the provider connection after a recovery delay. It polls every 50 ms until external
     * playback has drained, stopping if the deadline passes first, then resets the track and
     * playback and opens the stored connection again under the same sessionEpoch. A missing stored
     * connection stops the run.
     */
    public final void reopenTranslation(long epoch, long recovery, long deadline) {
        if (!shouldKeepTranslating(epoch, recovery)) {
            return;
        }
        if (externalOutput.isPlaybackPending()) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                stopSession("\u5f53\u524d\u58f0\u97f3\u6536\u5c3e\u8d85\u65f6\uff0c\u540c\u4f20\u5df2\u6682\u505c\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
                return;
            }
            mainHandler.postDelayed(new DrainCheckTask(this, epoch, recovery, deadline, 1), 50L);
            return;
        }
        trackState.reset();
        externalOutput.resetPlayback();
        JSONObject connection = this.activeConnection;
        if (connection == null) {
            stopSession("\u8fde\u63a5\u914d\u7f6e\u5df2\u5931\u6548\uff0c\u8bf7\u624b\u52a8\u91cd\u65b0\u5f00\u59cb");
            return;
        }
        openTranslation(epoch, connection, sessionOptions);
    }

    /**
     * Builds a product import draft for review. The guard requires the current idle account, and
     * the stored products revision must equal revision, so a preview made from an outdated list is
     * refused. Drafts belong to one account scope and are recreated after a change; any failure
     * publishes a message and returns an empty object.
     */
    public final JSONObject previewProductImport(JSONObject source, JSONArray rows, JSONObject mapping, int revision) {
        try {
            String scope = accountKey();
            checkOutputMode(scope);
            if (store.loadKnowledge(account.getString("account_id"), "products").optLong("revision", 0L) != revision) {
                throw new IllegalArgumentException("\u5546\u54c1\u5e93\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u5bfc\u5165");
            }
            if (!scope.equals(importScope)) {
                importDrafts = null;
            }
            importScope = scope;
            if (importDrafts == null) {
                importDrafts = new ProductDraftImporter(new SessionRunnable(this, 2));
            }
            PendingDraft preview = importDrafts.createPendingDraft(source, rows, mapping,
                    account == null ? "" : account.optString("account_id"), revision);
            return new JSONObject().put("draftToken", preview.draftId).put("entries", new JSONArray(preview.products))
                    .put("warnings", new JSONArray(preview.notices)).put("requiresReview", true);
        } catch (Exception e) {
            status.message = "\u5bfc\u5165\u9884\u89c8\u5931\u8d25\uff1a" + errorMessage(e);
            publishStatus();
            return new JSONObject();
        }
    }

    /**
     * Applies a revoked login when RevocationPolicy finds that the failed request belonged to the
     * current login. Once login_revoked is committed, onCreate skips the stored session even if
     * clearing it below fails. The account is dropped, authEpoch advances, scoped state is reset,
     * and the run stops at once with external audio or gracefully otherwise. The warning message
     * appears only when both the flag write and the clearing failed.
     */
    public final boolean handleRevoked(Exception error, long epoch, String token) {
        String code = error instanceof MembershipException ? ((MembershipException) error).code : "";
        JSONObject current = this.account;
        boolean cleared = false;
        if (current != null
                && RevocationPolicy.isRevoked(code, epoch, token, authEpoch, this.account.optString("access_token"))) {
            this.status.accountBusy = false;
            boolean saved = getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("login_revoked", true).commit();
            try {
                store.clearSession();
                cleared = true;
            } catch (Exception e) {
                // Reported through the account message below.
            }
            this.account = null;
            authEpoch += 1L;
            updateAccountState();
            clearState();
            if (externalAudio) {
                stopSession("\u767b\u5f55\u5df2\u5931\u6548\uff0c\u5916\u63a5\u9001\u58f0\u5df2\u7acb\u5373\u505c\u6b62");
            } else {
                stopTranslation("\u767b\u5f55\u5df2\u5931\u6548\uff0c\u540c\u4f20\u6b63\u5728\u6536\u5c3e\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
            }
            SessionState status = this.status;
            status.sourceText = "";
            status.translatedText = "";
            status.accountMessage = !cleared && !saved
                    ? "\u767b\u5f55\u5df2\u505c\u7528\uff0c\u4f46\u672c\u673a\u51ed\u636e\u6e05\u7406\u672a\u786e\u8ba4\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d"
                    : "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\uff1b\u5df2\u5f00\u59cb\u7684\u76f4\u64ad\u7531\u4f60\u7ed3\u675f";
            publishStatus();
            return true;
        }
        return false;
    }

    /**
     * Schedules the next membership check 1000 ms later while the lease is active and not expired;
     * when it has lapsed, the run is stopped gracefully.
     */
    public final void scheduleMembershipCheck(long epoch, PendingSession membership) {
        if (!destroyed && sessionEpoch == epoch && !membership.closed && !stopping) {
            if (membership.clock.isActive(SystemClock.elapsedRealtime())
                    && !membership.clock.isExpired(SystemClock.elapsedRealtime())) {
                mainHandler.postDelayed(new MembershipCheckTask(this, epoch, membership, 0), 1000L);
                return;
            }
            stopTranslation("\u4f1a\u5458\u5bbd\u9650\u671f\u7ed3\u675f\uff0c\u6b63\u5728\u6536\u5c3e\uff1b\u76f4\u64ad\u753b\u9762\u4fdd\u6301");
        }
    }

    /**
     * Removes the stored start intent only when its start_request_id matches, so cleaning up one
     * start cannot remove another's intent; a failure sets a message without publishing it.
     */
    public final void clearHostedIntent(String startRequestId) {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONObject hosted = store.loadKnowledge(account.getString("account_id"), "hostedstate");
                    JSONObject intent = hosted.optJSONObject("intent");
                    if (intent != null && startRequestId.equals(intent.optString("start_request_id"))) {
                        hosted.remove("intent");
                        this.store.saveKnowledge(account.getString("account_id"), "hostedstate", hosted);
                    }
                } catch (Exception e) {
                    status.accountMessage = "\u672c\u673a\u5f00\u59cb\u610f\u56fe\u6e05\u7406\u5931\u8d25\uff0c\u8bf7\u4fdd\u7559\u8bb0\u5f55\u5e76\u6838\u5bf9";
                }
            }
        }
    }

    /**
     * Tears down the public chat and everything queued on it: auto-reply state, comment and chat
     * generations, the assistant, comments, in-flight keys, the chat client and the translation
     * cache. The generations advance first, so results of queued requests are outdated before
     * their client goes away.
     */
    public final void clearState() {
        clearAutoReplyState();
        commentGeneration.incrementAndGet();
        chatCursor = "";
        chatGeneration += 1L;
        if (textAssistant != null) {
            textAssistant.close();
        }
        textAssistant = null;
        chatStatusText = "";
        chatRoomId = "";
        comments.clear();
        inFlightRequests.clear();
        if (chatClient != null) {
            ReconnectingSession client = chatClient;
            synchronized (client) {
                if (client.started) {
                    client.started = false;
                    // The heartbeat and any pending reconnect are cancelled before the socket
                    // closes. 1000 is the normal WebSocket close code.
                    client.cancelHeartbeat();
                    if (client.reconnectTask != null) {
                        ((java.util.concurrent.Future<?>) client.reconnectTask.target).cancel(false);
                        client.reconnectTask = null;
                    }
                    client.socketToken = null;
                    client.roomId = "";
                    client.connectionState = 1;
                    TtsRequestSender sink = client.webSocketClient;
                    WebSocketConnection socket = sink.connection;
                    sink.connection = null;
                    if (socket != null) {
                        socket.close(1000, "HOST_STOPPED");
                    }
                }
            }
        }
        chatClient = null;
        eventChecker = null;
        TimedCache cache = this.recentTranslations;
        synchronized (cache) {
            ((LinkedHashMap) cache.entries).clear();
        }
    }

    /**
     * Stores a confirmed hosted session: its id and sanitized copy are saved and the start intent
     * removed, so restoreHostedState later fetches it from the server instead of reporting a
     * pending start.
     */
    public final boolean saveHostedSession(JSONObject session) {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONObject hosted = store.loadKnowledge(account.getString("account_id"), "hostedstate");
                    hosted.put("sessionId", session.getString("id")).put("session", sanitizeSession(session));
                    hosted.remove("intent");
                    this.store.saveKnowledge(account.getString("account_id"), "hostedstate", hosted);
                    return true;
                } catch (Exception e) {
                    status.accountMessage = "\u6258\u7ba1\u56de\u6267\u672a\u80fd\u672c\u673a\u4fdd\u5b58\uff0c\u8bf7\u6838\u5bf9\u670d\u52a1\u7aef\u672c\u573a\u72b6\u6001";
                    publishStatus();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Creates the notification channel and a partial wake lock, restores the saved login unless it
     * was revoked, and starts a membership check for a restored account. externalOutput is created
     * last, after the account restore, so that restore path must not rely on it.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("live", "\u76f4\u64ad\u4e0e\u540c\u4f20\u72b6\u6001",
                NotificationManager.IMPORTANCE_LOW));
        (wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":live")).setReferenceCounted(false);
        try {
            store = new AccountClient(this);
            // A revoked flag wins over the stored session, which is then not read at all.
            this.account = getSharedPreferences("ui", MODE_PRIVATE).getBoolean("login_revoked", false) ? null
                    : store.readSession();
            updateAccountState();
            if (this.account != null) {
                status.accountMessage = "\u5df2\u767b\u5f55\uff0c\u6b63\u5728\u6838\u5bf9\u4f1a\u5458\u72b6\u6001";
                JSONObject account = this.account;
                if (account != null) {
                    MembershipApiClient client = membershipClient();
                    long epoch = this.authEpoch;
                    String token = account.optString("access_token");
                    ioExecutor.execute(new SessionTask5(this, client, epoch, token, 19));
                }
            }
        } catch (Exception e) {
            status.accountMessage = "\u672c\u673a\u52a0\u5bc6\u6570\u636e\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u52ff\u8986\u76d6\u6570\u636e\uff0c\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d";
        }
        externalOutput = new LiveStreamController(this, new CallbackAdapter(8, this));
    }

    /**
     * Teardown order matters: the activity listener is dropped first so status updates during
     * teardown do not reach it; the run is stopped before destroyed is set, so updateForeground
     * inside stopSession still leaves the foreground; authEpoch advances so later account results
     * no longer match. ioExecutor is shut down without interruption, so the close request queued
     * by closeSession still runs, while requestExecutor stops at once.
     */
    @Override
    public final void onDestroy() {
        this.listener = null;
        CloudProductImporter ocr = ocrSession;
        if (ocr != null) {
            ocr.close();
        }
        ocrSession = null;
        stopPreview();
        stopByUser();
        stopAll();
        clearState();
        ExecutorService executor = chatExecutor;
        if (executor != null) {
            executor.shutdownNow();
        }
        destroyed = true;
        authEpoch += 1L;
        synchronized (this) {
            AudioEffectSet source = audioSource;
            if (source != null) {
                source.close();
            }
            audioSource = null;
        }
        LiveStreamController output = externalOutput;
        if (output != null) {
            LiveStreamController.assertMainThread();
            if (!output.released) {
                output.released = true;
                if (!output.stopAll()) {
                    output.uiSink.onError("\u76f4\u64ad\u8d44\u6e90\u672a\u5b8c\u5168\u91ca\u653e\uff0c\u8bf7\u5173\u95ed\u5e76\u91cd\u65b0\u6253\u5f00\u5e94\u7528\u3002");
                }
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
        ioExecutor.shutdown();
        requestExecutor.shutdownNow();
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop-all action arrives here; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent != null && "STOP_ALL".equals(intent.getAction())) {
            stopByUser();
            stopAll();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        stopPreview();
        stopByUser();
        stopAll();
        stopSelf();
    }

    /**
     * Both the auth epoch and the access token must still match the logged-in account.
     */
    public final boolean isCurrentSession(long epoch, String token) {
        JSONObject account = this.account;
        return !destroyed && authEpoch == epoch && account != null && token.equals(account.optString("access_token"));
    }

    /**
     * Records the server's state for a business request. With matchClientRequest, an entity
     * carrying a known client_request_id is first linked to that request; then the entity id and
     * state must match their patterns, and the record with that entity id takes the new state
     * unless a terminal state was already seen. Otherwise the entity is linked directly to
     * requestId; the result is saved.
     */
    public final void recordIntentState(String requestId, JSONObject entity, boolean matchClientRequest)
            throws JSONException {
        JSONObject intents = store.loadKnowledge(account.getString("account_id"), "requestintents");
        String entityId = entity.getString("id");
        String state = entity.getString("status");
        if (matchClientRequest && entity.has("client_request_id")) {
            String clientRequestId = entity.getString("client_request_id");
            JSONArray items = intents.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    if (clientRequestId.equals(items.getJSONObject(i).optString("requestId"))) {
                        intents = RequestIntents.attachEntity(intents, clientRequestId, entityId, state);
                        break;
                    }
                }
            }
        }
        JSONObject updated;
        if (matchClientRequest) {
            if (entityId == null || !entityId.matches("[A-Za-z0-9._:-]{1,160}") || state == null
                    || !state.matches("[A-Z][A-Z0-9_]{0,63}")) {
                throw RequestIntents.invalid();
            }
            updated = RequestIntents.copyStore(intents);
            JSONArray items = updated.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (entityId.equals(item.getString("entityId"))) {
                    if (!item.getBoolean("terminalObserved")) {
                        item.put("state", state).put("terminalObserved", RequestIntents.TERMINAL_STATES.contains(state));
                    }
                    break;
                }
            }
        } else {
            updated = RequestIntents.attachEntity(intents, requestId, entityId, state);
        }
        store.saveKnowledge(account.getString("account_id"), "requestintents", updated);
    }

    /**
     * Loads the connection configuration, migrating an old single-connection record. That record
     * becomes a schema 3 list with one connection; an unsupported target language falls back to
     * "en", and voice mode becomes "subtitles" where speech output is unavailable for the
     * language. The migrated result is validated and written back, so later loads take the normal
     * path.
     */
    public final JSONObject loadConnectionConfig() throws JSONException {
        JSONObject saved = store.loadConnection(account.getString("account_id"));
        JSONObject config;
        if (!saved.has("connections")) {
            String language = saved.optString("targetLanguage", "en");
            if (!ProviderCatalog.supportsTargetLanguage("qwen", language)) {
                language = "en";
            }
            String mode = saved.optString("mode", "voice");
            String outputMode = "voice".equals(mode) && !ProviderCatalog.supportsSpeechOutput("qwen", language) ? "subtitles" : mode;
            JSONObject legacy = ConnectionSettings.legacyConnection("\u5343\u95ee\uff08\u5df2\u4fdd\u5b58\uff09",
                    saved.optString("region", "cn-beijing"), saved.optString("workspace", ""),
                    saved.optString("apiKey", ""), language, outputMode);
            config = new JSONObject().put("schemaVersion", 3).put("connections", new JSONArray().put(legacy))
                    .put("selectedConnectionId", legacy.optString("id"))
                    .put("streamUrl", saved.optString("streamUrl", ""));
            ConnectionSettings.validate(config);
        } else {
            ConnectionSettings.validate(saved);
            config = saved;
        }
        if (!saved.has("connections")) {
            store.saveAccount(account.getString("account_id"), config);
        }
        return config;
    }

    /**
     * Saves audition voice settings into the selected connection. It needs the current scope, an
     * available "volcengine" audition and an idle service; resolveVoice checks the voice against
     * the target language and the speed must be finite and within 0.5 to 2.0, so 2.5 or NaN fail.
     * The whole configuration is validated before saving.
     */
    public final void updateVoice(String scope, String voice, double speed, boolean splitSentences) {
        if (scope != null && scope.equals(accountKey()) && voicePreviewStatus().optBoolean("available")
                && "volcengine".equals(voicePreviewStatus().optString("provider")) && canChangeAccount()) {
            try {
                JSONObject config = loadConnectionConfig();
                JSONObject connection = ConnectionSettings.findConnection(ConnectionSettings.selectedId(config), config);
                BytedanceTtsSocket.resolveVoice(connection.getString("targetLanguage"), voice);
                if (!Double.isFinite(speed) || speed < 0.5 || speed > 2.0) {
                    throw new IllegalArgumentException();
                }
                connection.getJSONObject("config").put("ttsVoice", voice).put("speechRate", speed)
                        .put("splitTtsEnabled", splitSentences);
                connection.put("updatedAt", System.currentTimeMillis());
                ConnectionSettings.validate(config);
                store.saveAccount(account.getString("account_id"), config);
                previewState = "\u914d\u97f3\u53c2\u6570\u5df2\u4fdd\u5b58";
                publishStatus();
                return;
            } catch (Exception e) {
                ErrorLogger.reject("\u914d\u97f3\u53c2\u6570\u672a\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u97f3\u8272\u3001\u8bed\u901f\u548c\u672c\u673a\u5b58\u50a8");
                return;
            }
        }
        ErrorLogger.reject("\u8bf7\u5148\u505c\u6b62\u8bd5\u542c\u3001\u540c\u4f20\u548c\u76f4\u64ad\uff0c\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u7684\u8c46\u5305\u8fde\u63a5");
    }

    /**
     * null when no product is selected, there is no account or store, or the product cannot be
     * found or read.
     */
    public final JSONObject currentProduct() {
        if (!currentProductId.isEmpty() && account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    JSONObject products = store.loadKnowledge(account.getString("account_id"), "products");
                    return ContinuationHelpers.findProduct(currentProductId, products);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Ignored without any message unless the service is completely idle.
     */
    public final void setExternalAudio(int inputDevice, int outputDevice, boolean enabled) {
        SessionState status = this.status;
        if (!status.accountBusy && !status.translating && !status.streaming && !destroyed && previewPlayer == null) {
            externalAudio = enabled;
            inputDeviceId = inputDevice;
            outputDeviceId = outputDevice;
            publishStatus();
        }
    }

    /**
     * Delivers a result on the main thread: directly when already on it, otherwise by posting a
     * ResultDispatch. On the direct path a null callback or a destroyed service drops the result.
     */
    public final void notifyResult(ServiceResultCallback callback, boolean ok, String message, JSONObject extra) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!destroyed && callback != null) {
                callback.onResult(message, extra, ok);
            }
            return;
        }
        mainHandler.post(new ResultDispatch(this, callback, ok, message, extra));
    }

    public final JSONObject selectedConnection() {
        if (account != null && store != null) {
            try {
                JSONObject config = loadConnectionConfig();
                return ConnectionSettings.findConnection(ConnectionSettings.selectedId(config), config);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * An explicit developer_options value in the easy-start settings decides; otherwise any
     * non-blank credential field in the selected connection's config counts.
     */
    public final boolean hasDeveloperConfig() {
        JSONObject settings = easyStartSettings();
        JSONObject connection = selectedConnection();
        if (settings.has("developer_options")) {
            return settings.optBoolean("developer_options");
        }
        JSONObject config;
        if (connection == null) {
            config = null;
        } else {
            config = connection.optJSONObject("config");
        }
        if (config != null) {
            String[] keys = {"apiKey", "appId", "appKey", "accessKey"};
            for (int i = 0; i < 4; i++) {
                if (!config.optString(keys[i]).trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String selectedConnectionId() {
        if (account != null && store != null) {
            try {
                return ConnectionSettings.selectedId(loadConnectionConfig());
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public final JSONObject easyStartSettings() {
        if (account != null) {
            AccountClient store = this.store;
            if (store != null) {
                try {
                    return store.loadKnowledge(account.getString("account_id"), "easystart");
                } catch (Exception e) {
                    status.accountMessage = "\u5f00\u64ad\u8bbe\u7f6e\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u6062\u590d";
                    return new JSONObject();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Sets the product being presented. A non-empty id must name an approved stored product.
     * During translation the change goes through switchVocabulary with a copy of the corrections;
     * otherwise it applies at once to currentProductId, the session context and session memory.
     * Null or "" clears it.
     */
    public final void selectProduct(String productId) {
        if (!status.accountBusy && account != null && store != null) {
            try {
                if (status.translating) {
                    checkVocabularySwitch();
                }
                if (productId != null && !productId.isEmpty()) {
                    JSONObject product = ContinuationHelpers.findProduct(productId,
                            store.loadKnowledge(account.getString("account_id"), "products"));
                    if (product == null) {
                        throw new IllegalArgumentException("\u5546\u54c1\u4e0d\u5b58\u5728");
                    }
                    if (!"approved".equals(product.optString("status"))) {
                        throw new IllegalArgumentException("\u4ec5\u5df2\u5ba1\u6279\u5546\u54c1\u53ef\u4ee5\u8bbe\u4e3a\u5728\u64ad");
                    }
                }
                if (status.translating) {
                    switchVocabulary(productId == null ? "" : productId, new JSONArray(corrections.toString()));
                    return;
                }
                if (productId == null) {
                    productId = "";
                }
                currentProductId = productId;
                sessionContext.put("product", productId);
                if (sessionMemory != null) {
                    syncProductKnowledge();
                }
                status.accountMessage = currentProductId.isEmpty() ? "\u5df2\u6e05\u9664\u5728\u64ad\u5546\u54c1"
                        : "\u5728\u64ad\u5546\u54c1\u5df2\u5207\u6362\uff08\u672c\u573a\u5185\u5b58\u751f\u6548\uff09";
                publishStatus();
            } catch (Exception e) {
                status.accountMessage = "\u5207\u6362\u5931\u8d25\uff1a" + errorMessage(e);
                publishStatus();
            }
        }
    }

    /**
     * Pushes a copy of status to the attached activity. A change of login or account id, or a
     * first snapshot that is logged in, resets the activity's account-bound state and navigates
     * again; every call then refreshes the public chat view, the audition page when shown, and the
     * UI.
     */
    public final void publishStatus() {
        if (!destroyed) {
            ActivityHolder listener = this.listener;
            if (listener != null) {
                SessionState snapshot = new SessionState();
                SessionState status = this.status;
                snapshot.message = status.message;
                snapshot.state = status.state;
                snapshot.accountMessage = status.accountMessage;
                snapshot.sourceText = status.sourceText;
                snapshot.translatedText = status.translatedText;
                snapshot.accountId = status.accountId;
                snapshot.accountBusy = status.accountBusy;
                snapshot.translating = status.translating;
                snapshot.streaming = status.streaming;
                snapshot.loggedIn = status.loggedIn;
                snapshot.switching = switchingVocabulary;
                snapshot.stopping = stopping;
                MainActivity activity = listener.activity;
                SessionState previous = activity.sessionState;
                // An account change resets every account-bound panel, pending request, page and
                // view reference in the activity.
                boolean accountChanged = previous == null ? snapshot.loggedIn
                        : previous.loggedIn != snapshot.loggedIn || !Objects.equals(previous.accountId, snapshot.accountId);
                activity.sessionState = snapshot;
                // The activity's own busy flag is cleared whenever no account action is running.
                if (!snapshot.accountBusy) {
                    activity.authBusy = false;
                }
                if (accountChanged) {
                    activity.clearPendingRequests();
                    activity.pendingAccount = "";
                    activity.pendingPhone = "";
                    activity.pendingVerifyToken = null;
                    if (activity.previewShown && externalOutput != null) {
                        externalOutput.detachPreview();
                    }
                    activity.previewShown = false;
                    if (activity.productController != null) {
                        activity.productController.closeAll();
                    }
                    if (activity.chatController != null) {
                        activity.chatController.cancelPending();
                    }
                    if (activity.voicePreviewController != null) {
                        activity.voicePreviewController.resetVoice();
                    }
                    if (activity.hostedController != null) {
                        activity.hostedController.reset();
                    }
                    if (activity.memberToolsController != null) {
                        activity.memberToolsController.resetState();
                    }
                    if (activity.rechargeController != null) {
                        activity.rechargeController.destroy();
                        activity.rechargeController.destroyed = true;
                    }
                    activity.productController = null;
                    activity.chatController = null;
                    activity.voicePreviewController = null;
                    activity.hostedController = null;
                    activity.memberToolsController = null;
                    activity.rechargeController = null;
                    activity.priceTable = null;
                    activity.balanceMicro = "";
                    activity.accountDisplayName = "";
                    activity.accountEmailDisplay = "";
                    // Every page except LIVE and PERMISSION is dropped and rebuilt on its next visit.
                    ScreenRoute[] pages = {ScreenRoute.ACCOUNT, ScreenRoute.CONNECTION, ScreenRoute.LIVE_ENTRY, ScreenRoute.CONNECTION_EDIT,
                            ScreenRoute.REGISTER, ScreenRoute.RESET, ScreenRoute.BIND, ScreenRoute.CANCEL, ScreenRoute.PRODUCT, ScreenRoute.CHAT,
                            ScreenRoute.HOSTED, ScreenRoute.MEMBER_TOOLS, ScreenRoute.VOICE_PREVIEW, ScreenRoute.ADVANCED, ScreenRoute.RECHARGE,
                            ScreenRoute.BROADCAST_SETTINGS, ScreenRoute.SETTINGS, ScreenRoute.WELCOME};
                    for (ScreenRoute page : pages) {
                        View view = activity.pageViews.remove(page);
                        if (view != null) {
                            activity.contentFrame.removeView(view);
                        }
                    }
                    if (activity.sessionState.loggedIn) {
                        ScreenRoute current = activity.currentPage;
                        // After login, pages meant only for logged-out users are replaced by
                        // onboarding or the live page.
                        if (current == ScreenRoute.ACCOUNT || current == ScreenRoute.REGISTER || current == ScreenRoute.WELCOME) {
                            activity.currentPage = !activity.getPreferences(0).getBoolean("onboardingComplete", false)
                                    && !hasDeveloperConfig() ? ScreenRoute.PERMISSION : ScreenRoute.LIVE;
                        }
                    }
                    activity.navigateTo(activity.currentPage);
                }
                if (activity.chatController != null) {
                    activity.chatController.refreshPublicView();
                }
                if (activity.currentPage == ScreenRoute.VOICE_PREVIEW && activity.voicePreviewController != null) {
                    activity.voicePreviewController.rebuild();
                }
                activity.refreshUi();
            }
        }
    }

    /**
     * Saves the output track mode for the selected connection. It needs an idle service, and
     * external audio accepts only "VOICE". The mode is stored as the lower-cased track name, and
     * the in-memory mode changes under the lock together with a playback reset, taking effect from
     * the next start. Parse and save failures both give the fixed failure message.
     */
    public final void setTrackMode(String mode) {
        if (!canChangeAccount()) {
            return;
        }
        if (externalAudio && !"VOICE".equals(mode)) {
            status.message = "\u5916\u63a5\u9001\u58f0\u4ec5\u652f\u6301\u8bd1\u97f3\uff0c\u4e0d\u5141\u8bb8\u539f\u58f0\u76f4\u901a\u6216\u4ec5\u5b57\u5e55";
            publishStatus();
            return;
        }
        try {
            int track = AppUtil.parseTrackMode(mode);
            if (account != null && store != null) {
                JSONObject config = loadConnectionConfig();
                JSONObject connection = ConnectionSettings.findConnection(ConnectionSettings.selectedId(config), config);
                if (connection == null) {
                    throw new IllegalArgumentException("\u8bf7\u5148\u914d\u7f6e\u540c\u4f20\u8fde\u63a5");
                }
                connection.put("outputMode", AppUtil.trackModeName(track).toLowerCase(Locale.ROOT));
                ConnectionSettings.validate(config);
                store.saveAccount(account.getString("account_id"), config);
                synchronized (this.lock) {
                    externalOutput.resetPlayback();
                    trackState.mode = track;
                }
                status.message = "\u97f3\u8f68\u6a21\u5f0f\u5df2\u4fdd\u5b58\u4e3a " + mode
                        + "\uff0c\u4e0b\u6b21\u5f00\u59cb\u540c\u4f20\u751f\u6548";
                publishStatus();
                return;
            }
            status.message = "\u8bf7\u5148\u767b\u5f55\u5e76\u914d\u7f6e\u540c\u4f20\u8fde\u63a5";
            publishStatus();
        } catch (Exception e) {
            status.message = "\u97f3\u8f68\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u548c\u76ee\u6807\u8bed\u8a00\u662f\u5426\u652f\u6301\u8bd1\u97f3";
            publishStatus();
        }
    }

    /**
     * closed is set first, so lease checks and shouldKeepTranslating fail at once; the close
     * request is skipped only when ioExecutor is already shut down.
     */
    public final void closeSession(PendingSession membership) {
        membership.closed = true;
        if (this.ioExecutor.isShutdown()) {
            return;
        }
        this.ioExecutor.execute(new DispatchTask(20, this, membership));
    }

    /**
     * Starts a hosted membership run. It needs an idle, logged-in service, microphone permission
     * and, with external audio, the chosen devices. The start intent is written to hostedstate
     * before any server call, so an interrupted start shows up as pending_start; an existing
     * intent, or a previous session in RESERVED, ACTIVE, DRAINING or UNKNOWN, gives
     * START_REQUEST_CONFLICT. A null quote fails inside that block with the generic message.
     */
    public final void startSession(ServiceResultCallback callback, String idempotencyKey, JSONObject quote) {
        if (!destroyed) {
            SessionState status = this.status;
            if (!status.accountBusy && !status.translating && previewPlayer == null && account != null && store != null) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    notifyResult(callback, false, "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650",
                            TranslationRouteUtils.failureJson("MICROPHONE_PERMISSION_REQUIRED"));
                    return;
                }
                JSONObject configuration;
                if (quote == null) {
                    configuration = null;
                } else {
                    configuration = quote.optJSONObject("configuration");
                }
                String routeError = checkOutputModeAvailable(
                        configuration == null ? "" : configuration.optString("output_mode"));
                if (!routeError.isEmpty()) {
                    publishStatus();
                    notifyResult(callback, false, routeError, TranslationRouteUtils.failureJson("AUDIO_ROUTE_UNAVAILABLE"));
                    return;
                }
                HostedQuote intent;
                try {
                    JSONObject hosted = store.loadKnowledge(account.getString("account_id"), "hostedstate");
                    if (hosted.has("intent")) {
                        throw new MembershipException("START_REQUEST_CONFLICT", false);
                    }
                    JSONObject previous = hosted.optJSONObject("session");
                    if (previous != null && previous.optString("state").matches("RESERVED|ACTIVE|DRAINING|UNKNOWN")) {
                        throw new MembershipException("START_REQUEST_CONFLICT", false);
                    }
                    if (!"LIVE".equals(quote.getJSONObject("configuration").optString("purpose"))) {
                        throw new IllegalArgumentException("\u8bf7\u9009\u62e9\u76f4\u64ad\u540c\u4f20\u62a5\u4ef7");
                    }
                    intent = new HostedQuote(quote, idempotencyKey, System.currentTimeMillis(),
                            UUID.randomUUID().toString(), false);
                    hosted.put("intent",
                            new JSONObject().put("start_request_id", intent.requestId)
                            .put("quote", new JSONObject(intent.quoteJson.toString()))
                            .put("tail_policy_accepted", "OFFICIAL_DELTA_CONFIRM_OVER_CAP"));
                    store.saveKnowledge(account.getString("account_id"), "hostedstate", hosted);
                } catch (Exception e) {
                    String code;
                    if (e instanceof MembershipException) {
                        code = ((MembershipException) e).code;
                    } else {
                        code = "";
                    }
                    notifyResult(callback, false,
                            "START_REQUEST_CONFLICT".equals(code)
                            ? "\u4e0a\u6b21\u5f00\u59cb\u6216\u7ed3\u675f\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5230\u672c\u573a\u8bb0\u5f55\u6062\u590d\u6838\u5bf9\u5e76\u505c\u6b62\u7ed3\u7b97"
                            : errorMessage(e), TranslationRouteUtils.failureJson(code));
                    return;
                }
                // A new sessionEpoch is taken under the lock with a playback reset, then the run
                // is marked PREPARING; a trial applies only when armed for this quote id, and both
                // trial fields are cleared either way.
                long epoch;
                synchronized (this.lock) {
                    epoch = sessionEpoch + 1L;
                    sessionEpoch = epoch;
                    externalOutput.resetPlayback();
                }
                MembershipApiClient client = membershipClient();
                long authEpoch = this.authEpoch;
                String token = account.optString("access_token");
                status.translating = true;
                status.state = "PREPARING";
                this.stopping = false;
                boolean trial = trialArmed && trialQuoteId.equals(intent.quoteJson.optString("id"));
                trialQuoteId = "";
                trialArmed = false;
                status.sourceText = "";
                status.translatedText = "";
                this.lastInterruption = "";
                status.message = "\u6b63\u5728\u6309\u5df2\u786e\u8ba4\u9884\u7b97\u7533\u8bf7\u6258\u7ba1\u4f1a\u8bdd\u2026";
                // If the foreground cannot be entered, the run is undone and the intent just
                // written is removed, so it does not block the next start.
                if (!updateForeground()) {
                    status.translating = false;
                    status.state = "ERROR";
                    clearHostedIntent(intent.requestId);
                    publishStatus();
                    notifyResult(callback, false, "\u65e0\u6cd5\u542f\u52a8\u540c\u4f20\u524d\u53f0\u670d\u52a1",
                            TranslationRouteUtils.failureJson(""));
                    return;
                }
                // A trial run is ended 30000 ms later through TrialTimeout, which reaches
                // finishPreview's checks.
                if (trial) {
                    trialSessionEpoch = epoch;
                    mainHandler.postDelayed(new TrialTimeout(this, epoch, 2), 30000L);
                }
                publishStatus();
                prepareExternalOutput(epoch, new SessionStartTask(this, authEpoch, token, epoch, intent, client, callback, 0),
                        new ResultHandler(this, intent, callback, 3));
                return;
            }
        }
        // The failure code separates a busy service (ACTIVE_TASK_CONFLICT) from one without a
        // usable login or store (MEMBERSHIP_SESSION_REQUIRED).
        notifyResult(callback, false,
                "\u8bf7\u767b\u5f55\u3001\u505c\u6b62\u5f53\u524d\u540c\u4f20\u5e76\u786e\u8ba4\u672c\u573a\u9884\u7b97",
                TranslationRouteUtils.failureJson(!destroyed && account != null && store != null ? "ACTIVE_TASK_CONFLICT"
                        : "MEMBERSHIP_SESSION_REQUIRED"));
    }

    /**
     * Merges fixed app details, the public translation settings, the selected connection id,
     * memory and correction counts, the track mode and the chat connection state into one report;
     * a failure publishes a message and returns an empty object.
     */
    public final JSONObject diagnosticReport() {
        try {
            JSONObject settings = translationSettings();
            return JsonHelpers.merge(new JSONObject().put("name", "\u4e00\u82c7").put("platform", "android")
                    .put("version", "0.2.20").put("versionCode", 22), settings,
                    new JSONObject().put("selectedConnection", selectedConnectionId()),
                    new JSONObject().put("sessionMemoryEnabled", sessionMemory != null)
                    .put("sessionCorrectionCount", corrections.length()),
                    new JSONObject().put("trackMode", AppUtil.trackModeName(trackState.mode))
                    .put("trackDegraded", trackState.degraded)
                    .put("publicChatState", chatClient == null ? "STOPPED" : AppUtil.connectionStateName(chatClient.getConnectionState())));
        } catch (Exception e) {
            status.message = "\u95ee\u9898\u62a5\u544a\u751f\u6210\u5931\u8d25";
            publishStatus();
            return new JSONObject();
        }
    }

    /**
     * Starts the public chat client. A client already started is only asked to start again;
     * otherwise clearState runs first and the chat generation is read after it, so ChatListener
     * carries the new value. The chat executor is recreated when missing or shut down.
     */
    public final void startPublicChat(String source, String room, String token) {
        if (destroyed) {
            return;
        }
        if (account == null) {
            status.message = "\u8bf7\u5148\u767b\u5f55\u4f1a\u5458\u8d26\u53f7";
            publishStatus();
            return;
        }
        try {
            if (chatClient != null) {
                ReconnectingSession client = chatClient;
                boolean running;
                synchronized (client) {
                    running = client.started;
                }
                if (running) {
                    chatClient.start();
                    status.message = "\u516c\u5c4f\u8fde\u63a5\u5df2\u542f\u52a8\uff08\u771f\u5b9e\u623f\u95f4\u63a5\u5165\u5f85\u73b0\u573a\u9a8c\u8bc1\uff09";
                    publishStatus();
                    return;
                }
            }
            clearState();
            ExecutorService executor = chatExecutor;
            if (executor == null || executor.isShutdown()) {
                chatExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            long generation = chatGeneration;
            long epoch = this.authEpoch;
            chatClient = new ReconnectingSession(source, room, token, new TtsRequestSender(this), new CallbackAdapter(9, chatExecutor),
                    new Reviewer(0), new ChatListener(this, generation, epoch));
            chatClient.start();
            status.message = "\u516c\u5c4f\u8fde\u63a5\u5df2\u542f\u52a8\uff08\u771f\u5b9e\u623f\u95f4\u63a5\u5165\u5f85\u73b0\u573a\u9a8c\u8bc1\uff09";
            publishStatus();
        } catch (Exception e) {
            status.message = "\u516c\u5c4f\u542f\u52a8\u5931\u8d25\uff1a" + errorMessage(e);
            publishStatus();
        }
    }

    /**
     * Returns "" when a start may proceed, otherwise the reason. Only external audio adds
     * conditions: a "voice" or "audio" output mode, no running stream, and both chosen devices
     * present.
     */
    public final String checkOutputModeAvailable(String outputMode) {
        if (externalAudio) {
            if (!"voice".equals(outputMode) && !"audio".equals(outputMode)) {
                return "\u5916\u63a5\u9001\u58f0\u4ec5\u652f\u6301\u8bd1\u97f3\uff0c\u8bf7\u5148\u9009\u62e9\u8bd1\u97f3\u6a21\u5f0f";
            }
            if (status.streaming || TranslationAudioOutput.findDevice(this, outputDeviceId, true) == null) {
                return "\u672a\u627e\u5230\u6240\u9009\u6709\u7ebf\u6216 USB \u9001\u58f0\u8bbe\u5907\uff1b\u672a\u5f00\u59cb\u540c\u4f20\uff0c\u8bf7\u63a5\u597d\u5e76\u91cd\u65b0\u9009\u62e9";
            }
            if (TranslationAudioOutput.findDevice(this, inputDeviceId, false) == null) {
                return "\u672a\u627e\u5230\u6240\u9009\u9ea6\u514b\u98ce\uff1b\u672a\u5f00\u59cb\u540c\u4f20\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u91c7\u97f3\u8bbe\u5907";
            }
        }
        return "";
    }

    /**
     * Opens the microphone at 16 kHz mono 16-bit PCM and starts the reader thread for this run.
     * The buffer is at least 12800 bytes, 400 ms at 32000 bytes per second, or twice the platform
     * minimum if that is larger. audioRecord is set before startRecording so stopCapture can reach
     * it, and the reader receives the epochs, the session and the effects.
     */
    public final void restartAudioCapture(long epoch) {
        long connection = this.connectionEpoch;
        boolean started = false;
        AudioEffectSet source = null;
        AudioRecord record = null;
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
            int minimumBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimumBuffer <= 0) {
                throw new IllegalStateException();
            }
            record = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(12800, minimumBuffer * 2)).build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException();
            }
            // With external audio the chosen input must be found and accepted as the preferred
            // device, and routing changes are reported on the main thread.
            if (externalAudio) {
                AudioDeviceInfo input = TranslationAudioOutput.findDevice(this, inputDeviceId, false);
                if (input == null || !record.setPreferredDevice(input)) {
                    throw new IllegalStateException("Cannot select microphone");
                }
                record.addOnRoutingChangedListener(new AudioRoutingListener(this, record), mainHandler);
            }
            audioRecord = record;
            source = AudioEffectSet.createEffects(record.getAudioSessionId());
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException();
            }
            capturing = true;
            AudioSink session = translationSession;
            new Thread(new MicrophoneReader(this, epoch, connection, record, session, source),
                    "translation-microphone").start();
            started = true;
            this.status.state = "LISTENING";
            if (trackState.mode == 3) {
                this.status.message = "\u539f\u58f0\u76f4\u901a\u5df2\u542f\u7528\uff0c\u76f4\u64ad\u89c2\u4f17\u5c06\u542c\u5230\u9ea6\u514b\u98ce\u539f\u58f0";
            } else if (ttsMuted) {
                this.status.message = "\u6b63\u5728\u540c\u4f20\uff08\u4ec5\u5b57\u5e55\uff09\uff0c\u672c\u673a\u4e0e\u76f4\u64ad\u5747\u4e0d\u53d1\u58f0";
            } else {
                this.status.message = externalAudio
                        ? "\u6b63\u5728\u540c\u4f20\uff0c\u6838\u9a8c\u91c7\u97f3\u540e\u5411\u6240\u9009\u6709\u7ebf\u51fa\u53e3\u9001\u51fa\u8bd1\u58f0"
                        : this.status.streaming ? "\u6b63\u5728\u540c\u4f20\uff0c\u8bd1\u58f0\u9001\u5165\u76f4\u64ad"
                        : "\u6b63\u5728\u540c\u4f20\uff1b\u5f00\u59cb\u76f4\u64ad\u540e\u89c2\u4f17\u624d\u80fd\u542c\u5230\u8bd1\u58f0";
            }
            if (!lastInterruption.isEmpty()) {
                SessionState status = this.status;
                status.message = status.message + "\uff1b\u4e0a\u6b21\u4e2d\u65ad\uff1a" + lastInterruption;
            }
            publishStatus();
            return;
        } catch (Exception e) {
            // When a failure comes before the reader starts, the effects are closed and the
            // recorder released; the release runs even if closing the effects throws.
            if (!started) {
                try {
                    if (source != null) {
                        source.close();
                    }
                } finally {
                    if (record != null) {
                        audioRecord = null;
                        record.release();
                    }
                }
            }
        }
        // A failed start for the current run and connection goes through restartMicrophone and its
        // bounded retries.
        if (!destroyed && sessionEpoch == epoch && this.connectionEpoch == connection) {
            restartMicrophone(epoch, connection);
        }
    }

    /**
     * Starts a voice audition for the current scope. The new generation and TrialEngine are set up
     * before the account action is queued, so canChangeAccount reports busy while the membership
     * check and audition run.
     */
    public final void startAudition(String scope, String voice, double speed) {
        if (scope != null && scope.equals(accountKey()) && voicePreviewStatus().optBoolean("available")
                && canChangeAccount()) {
            JSONObject connection = selectedConnection();
            String currentScope = accountKey();
            long generation = 1L + previewGeneration;
            previewGeneration = generation;
            SubtitleConsumer playback = new SubtitleConsumer(this, generation);
            Handler handler = this.mainHandler;
            previewPlayer = new TrialEngine(handler, playback);
            previewState = "\u6b63\u5728\u68c0\u67e5\u4f1a\u5458\u8d44\u683c\u5e76\u751f\u6210\u8bd5\u542c\u2026";
            submitAccountAction(new TrialListenCallback(this, generation, currentScope, connection, voice, speed),
                    new RequestHandler2(20));
            publishStatus();
            return;
        }
        ErrorLogger.reject("\u5f53\u524d\u65e0\u6cd5\u8bd5\u542c\uff0c\u8bf7\u5148\u505c\u6b62\u5176\u4ed6\u91c7\u96c6\u6216\u7b49\u5f85\u8d26\u53f7\u64cd\u4f5c\u5b8c\u6210");
    }

    /**
     * The service's delayed checks. Kind 0 retries the microphone (restartMicrophone); kind 1 ends
     * a vocabulary switch whose new slot is still pending after 15 s (switchVocabulary). Each does
     * nothing once a stop, reconnect or newer recovery/switch has moved the numbers it carries.
     */
    static final class DelayedTask implements Runnable {
        final SessionService service;
        final long epoch;
        /**
         * Recovery epoch for kind 0; 0 for kind 1.
         */
        final long recovery;
        final long connection;
        /**
         * Kind 0 only: the session that must still be installed for a retry.
         */
        final AudioSink session;
        /**
         * Kind 1 only: the session whose pending slot may be abandoned.
         */
        final QwenRealtimeSession qwen;
        /**
         * Switch generation for kind 1; 0 for kind 0.
         */
        final long generation;
        final int kind;

        DelayedTask(SessionService service, long epoch, long recovery, long connection, AudioSink session, int kind) {
            this.service = service;
            this.epoch = epoch;
            this.recovery = recovery;
            this.connection = connection;
            this.session = session;
            this.qwen = null;
            this.generation = 0L;
            this.kind = kind;
        }

        DelayedTask(SessionService service, long epoch, long connection, QwenRealtimeSession qwen, long generation) {
            this.service = service;
            this.epoch = epoch;
            this.recovery = 0L;
            this.connection = connection;
            this.session = null;
            this.qwen = qwen;
            this.generation = generation;
            this.kind = 1;
        }

        /**
         * Kind 0 retries capture only while the run, recovery and connection are current and the
         * same translation session is installed; shouldKeepTranslating may itself start a graceful
         * stop when the lease has lapsed.
         */
        @Override
        public void run() {
            SessionService service = this.service;
            if (kind == 0) {
                if (service.shouldKeepTranslating(epoch, recovery) && service.connectionEpoch == connection
                        && service.translationSession == session) {
                    service.restartAudioCapture(epoch);
                }
                return;
            }
            // Kind 1 gives up when the service is destroyed or the switch generation, run or
            // connection has changed.
            if (service.destroyed || service.vocabularySwitchGeneration != generation
                    || service.sessionEpoch != epoch || service.connectionEpoch != connection) {
                return;
            }
            // Only the slot this switch reserved (its callback carries the switch generation) is
            // abandoned.
            StreamState waiting;
            synchronized (qwen.lock) {
                waiting = qwen.pending;
                if (waiting == null || waiting.listener == null || waiting.listener.timestamp != generation) {
                    return;
                }
                qwen.pending = null;
            }
            qwen.abandonSlot(waiting, "\u65b0\u8bcd\u6599\u4f1a\u8bdd\u672a\u80fd\u5efa\u7acb\uff0c\u5df2\u4fdd\u7559\u539f\u4f1a\u8bdd");
        }
    }
}
