/*
 * Runnable that holds one of four jobs, chosen by kind, with their arguments stored in shared
 * untyped fields. Kinds 1 and 0 form a document import. Kind 1 runs off the main thread: it reads
 * each page's text, using OCR when none is found, cuts the text into chunks in a JSON array,
 * imports products and posts a kind 0 task to the main handler. Kind 0 closes the OCR session and
 * passes the result on, but only if the UI is still on the same generation and account. Kind 2
 * delivers a chat result and kind 3 starts a hosted translation session; each first checks that
 * the service counters it captured still match. Checked exceptions are rethrown unchecked.
 */
package unnamed;

import android.widget.TextView;

import com.dorneto.livetranslator.SessionService;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionTask4 implements Runnable {
    /**
     * Takes 0 to 3, matching the four constructors. Any value above 2 runs the session-start
     * branch.
     */
    public final int kind;
    public final Object owner;
    public final Object extra;
    public final Object items;
    public final Object args;
    public final Object payload;
    /**
     * Every kind compares order with a live generation counter. Kinds 2 and 3 also compare itemId,
     * while kinds 0 and 1 only pass it along as a ticket.
     */
    public final long order;
    public final long itemId;
    public final String index;

    @Override
    public void run() {
        try {
            switch (this.kind) {
                case 0: {
                    ProductKnowledgeUi ui = (ProductKnowledgeUi) this.owner;
                    CloudProductImporter ocr = (CloudProductImporter) this.extra;
                    long generation = this.order;
                    String accountKey = this.index;
                    long ticket = this.itemId;
                    JSONObject imported = (JSONObject) this.items;
                    JSONArray productsArray = (JSONArray) this.args;
                    JSONObject options = (JSONObject) this.payload;
                    SessionService session = ui.session;
                    CloudProductImporter current = session.ocrSession;
                    // If the service still holds this OCR session, it is closed and detached.
                    // Otherwise only the instance passed in is closed, and the newer session stays
                    // in place.
                    if (current == ocr) {
                        if (current != null) {
                            current.close();
                        }
                        session.ocrSession = null;
                    } else {
                        ocr.close();
                    }
                    // When the generation or account has changed, the result is dropped and busy
                    // is left unchanged.
                    if (generation == ui.generation && accountKey.equals(ui.session.accountKey())) {
                        ui.busy = false;
                        ui.runGuarded(new DraftRecognitionTask(ui, ticket, imported, productsArray, options));
                    }
                    return;
                }
                case 1: {
                    ProductKnowledgeUi ui = (ProductKnowledgeUi) this.owner;
                    String source = this.index;
                    byte[] data = (byte[]) this.items;
                    long generation = this.order;
                    String accountKey = (String) this.payload;
                    TextView statusView = (TextView) this.args;
                    CloudProductImporter ocr = (CloudProductImporter) this.extra;
                    long ticket = this.itemId;
                    try {
                        // Try-with-resources closes the importer on every path, including the
                        // early returns for stale work.
                        try (DocumentImporter importer = new DocumentImporter(ui.activity, source, data)) {
                            JSONObject options = Preconditions.buildClientInfo("android-cloud", data);
                            JSONArray productsArray = new JSONArray();
                            int pageIndex = 0;
                            int totalLength = 0;
                            while (pageIndex < importer.pageCount) {
                                // This is checked before each page, so a newer import or an
                                // account switch stops the work between pages. The outer finally
                                // still runs.
                                if (generation != ui.generation || !accountKey.equals(ui.session.accountKey())) {
                                    return;
                                }
                                int pageNumber = pageIndex + 1;
                                // The progress update carries the 1-based page number and runs on
                                // the main handler.
                                ui.mainHandler.post(new ProgressUpdater(ui, generation, statusView, pageNumber, importer));
                                String pageText = importer.extractText(pageIndex);
                                // When extractText returns null, the page is rendered and sent to
                                // OCR. The rendered bytes are zeroed in finally, whether OCR
                                // succeeds or throws.
                                if (pageText == null) {
                                    byte[] page = importer.renderPage(pageIndex);
                                    try {
                                        // The check is repeated after rendering, right before the
                                        // OCR call.
                                        if (generation != ui.generation || !accountKey.equals(ui.session.accountKey())) {
                                            return;
                                        }
                                        pageText = ocr.recognizeImage(page);
                                    } finally {
                                        Arrays.fill(page, (byte) 0);
                                    }
                                }
                                // The running total covers all pages so far. With pages of 70000
                                // and 60000 chars, the total reaches 130000 on the second page,
                                // which throws and ends up in the catch below.
                                totalLength += pageText.length();
                                if (totalLength <= 120000) {
                                    // Split the page text into chunks of at most 12000 chars without breaking surrogate pairs.
                                    int textStart = 0;
                                    int partNumber = 1;
                                    while (textStart < pageText.length()) {
                                        // A 25000-char page gives chunks [0,12000), [12000,24000)
                                        // and [24000,25000), with ids page-N-1 to page-N-3. If
                                        // char 11999 is a high surrogate, the first chunk ends at
                                        // 11999 so the pair stays whole in the next chunk.
                                        int textEnd = Math.min(pageText.length(), textStart + 12000);
                                        if (textEnd < pageText.length() && Character.isHighSurrogate(pageText.charAt(textEnd - 1))) {
                                            --textEnd;
                                        }
                                        JSONObject product = new JSONObject();
                                        // For text documents, page 1 gets one fixed label and
                                        // later pages get an embedded-image label numbered by the
                                        // 0-based pageIndex, so page 2 shows 1. Other sources get
                                        // a page-number label.
                                        productsArray.put(product.put("id", "page-" + pageNumber + "-" + partNumber).put("label", DocumentImporter.isTextDocument(source) ? (pageNumber == 1 ? "本地正文/单元格文字" : new StringBuilder().append("嵌入图片 ").append(pageIndex).toString()) : new StringBuilder().append("第 ").append(pageNumber).append(" 页").toString()).put("text", pageText.substring(textStart, textEnd)));
                                        ++partNumber;
                                        textStart = textEnd;
                                    }
                                } else {
                                    throw new IllegalArgumentException("识别文字超过 12 万字，请拆分资料；本次不入库");
                                }
                                // This moves the loop to the next 0-based page.
                                pageIndex = pageNumber;
                            }
                            // This final check runs before importProducts. An empty products array
                            // skips that call and yields an empty "products" list instead.
                            if (generation == ui.generation && accountKey.equals(ui.session.accountKey())) {
                                ui.mainHandler.post(new TaskRunnable2(ui, generation, statusView, 1));
                                JSONObject imported = productsArray.length() != 0 ? ocr.importProducts(productsArray) : new JSONObject().put("products", new JSONArray());
                                importer.close();
                                // The import result goes back to the main thread as a kind 0 task,
                                // which decides whether it is still current.
                                ui.mainHandler.post(new SessionTask4(ui, ocr, generation, accountKey, ticket, imported, productsArray, options));
                            }
                        } catch (Exception e) {
                            // Every exception here, including the 120000-char limit, posts a
                            // failure SessionTask5 carrying the same generation and account.
                            ui.mainHandler.post(new SessionTask5(ui, ocr, generation, accountKey, 0));
                        }
                    } finally {
                        // This runs on every path, including stale returns and failures: the OCR
                        // session is closed and the caller's data array is zeroed. The caller must
                        // not reuse that array.
                        ocr.close();
                        Arrays.fill(data, (byte) 0);
                        ui.mainHandler.post(new DispatchTask(9, ui, ocr));
                    }
                    return;
                }
                case 2: {
                    SessionService service = (SessionService) this.owner;
                    long displaySequence = this.order;
                    long authGeneration = this.itemId;
                    TranslationChatClient translationMemory = (TranslationChatClient) this.extra;
                    String translationKey = this.index;
                    ServiceResultCallback completion = (ServiceResultCallback) this.payload;
                    JSONObject copied = (JSONObject) this.items;
                    String message = (String) this.args;
                    // A result is applied only while the service is alive and chatGeneration,
                    // authEpoch and textAssistant still match. Otherwise inFlightRequests keeps
                    // the key and the callback is never called.
                    if (!service.destroyed && service.chatGeneration == displaySequence && service.authEpoch == authGeneration && service.textAssistant == translationMemory) {
                        service.inFlightRequests.remove(translationKey);
                        // Success is reported when copied is non-null, and message goes along in
                        // both cases.
                        service.notifyResult(completion, copied != null, message, copied);
                        service.publishStatus();
                    }
                    return;
                }
                default: {
                    SessionService service = (SessionService) this.owner;
                    long sessionGeneration = this.order;
                    String sessionKey = this.index;
                    long epoch = this.itemId;
                    PendingSession pending = (PendingSession) this.extra;
                    JSONObject clientConfig = (JSONObject) this.items;
                    MembershipApiClient membership = (MembershipApiClient) this.payload;
                    ServiceResultCallback completion = (ServiceResultCallback) this.args;
                    // Starting requires the same session generation and key, the same
                    // sessionEpoch, and a status that is still translating. Otherwise the pending
                    // session is closed.
                    if (service.isCurrentSession(sessionGeneration, sessionKey) && service.sessionEpoch == epoch && service.status.translating) {
                        service.saveHostedSession(clientConfig);
                        service.membershipSession = pending;
                        service.openSessionMemory(pending.leaseId);
                        try {
                            JSONObject configuration = clientConfig.getJSONObject("configuration");
                            // Any output mode other than "audio" mutes TTS and selects TrackState
                            // mode 2.
                            boolean audioOutput = "audio".equals(configuration.getString("output_mode"));
                            service.ttsMuted = !audioOutput;
                            service.trackState = new TrackState(audioOutput ? 1 : 2, "qwen", "platform", audioOutput);
                            String[][] translations = HotwordBuilder.build(service.currentProduct(), service.readKnowledge("terms"), new JSONArray(), configuration.getString("target_language"), service.sessionContext, System.currentTimeMillis());
                            // connectionEpoch is incremented before the listener is built, so the
                            // listener gets the new value as its audio generation.
                            long audioGeneration = ++service.connectionEpoch;
                            LiveStreamController captionOutput = service.externalOutput;
                            // The caption output fields change right after assertMainThread, so
                            // this kind is meant to be posted to the main thread.
                            LiveStreamController.assertMainThread();
                            captionOutput.debugEnabled = false;
                            TranslationAudioOutput audioSession = captionOutput.audioSession;
                            if (audioSession != null) {
                                // The owner's lock is taken first and the queue's monitor second,
                                // and evictOldest is cleared under both. The channel queue below
                                // is handled the same way.
                                synchronized (audioSession.lock) {
                                    AudioSessionQueue gate = audioSession.sentenceBuffer;
                                    synchronized (gate) {
                                        gate.evictOldest = false;
                                    }
                                }
                            }
                            CancellableWorker channelSession = captionOutput.channelSession;
                            if (channelSession != null) {
                                synchronized (channelSession.lock) {
                                    AudioSessionQueue gate = channelSession.timer;
                                    synchronized (gate) {
                                        gate.evictOldest = false;
                                    }
                                }
                            }
                            SessionListener listener = new SessionListener(service, epoch, audioGeneration);
                            HostedTranslationSession translationSession = new HostedTranslationSession(clientConfig, membership, translations, listener);
                            // The session is stored on the service before start is called.
                            service.translationSession = translationSession;
                            translationSession.start();
                            // Lease renewal runs every 10 seconds on ioExecutor after a first
                            // 10-second delay, and leaseFuture keeps its handle. A single kind 2
                            // lease task also runs on the main handler after 1 second.
                            service.leaseFuture = service.ioExecutor.scheduleWithFixedDelay(new MembershipLeaseTask(service, epoch, pending, 1), 10L, 10L, TimeUnit.SECONDS);
                            service.mainHandler.postDelayed(new MembershipLeaseTask(service, epoch, pending, 2), 1000L);
                            service.notifyResult(completion, true, "托管会话已获准，正在连接", SessionService.sanitizeSession(clientConfig));
                            // Returning here skips the failure path. Any exception during setup
                            // falls through to stopSession and a START_REQUEST_CONFLICT failure
                            // result.
                            return;
                        } catch (Exception ignored) {
                        }
                        service.stopSession("托管连接无法启动，已请求停止结算");
                        service.notifyResult(completion, false, "托管连接无法启动", TranslationRouteUtils.failureJson("START_REQUEST_CONFLICT"));
                    } else {
                        service.closeSession(pending);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws the original throwable itself, so the outer throw is never
            // reached and only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds kind 0, posted by kind 1 once the import has finished.
     */
    public SessionTask4(ProductKnowledgeUi ui, CloudProductImporter ocr, long generation, String accountKey, long ticket, JSONObject imported, JSONArray productsArray, JSONObject options) {
        this.kind = 0;
        this.owner = ui;
        this.extra = ocr;
        this.order = generation;
        this.index = accountKey;
        this.itemId = ticket;
        this.items = imported;
        this.args = productsArray;
        this.payload = options;
    }

    /**
     * Builds kind 1. Unlike kind 0, this stores accountKey in payload and source in index.
     */
    public SessionTask4(ProductKnowledgeUi ui, String source, byte[] data, long generation, String accountKey, TextView statusView, CloudProductImporter ocr, long ticket) {
        this.kind = 1;
        this.owner = ui;
        this.index = source;
        this.items = data;
        this.order = generation;
        this.payload = accountKey;
        this.args = statusView;
        this.extra = ocr;
        this.itemId = ticket;
    }

    /**
     * Builds kind 2. copied may be null, which is reported as a failure.
     */
    public SessionTask4(SessionService service, long displaySequence, long authGeneration, TranslationChatClient translationMemory, String translationKey, ServiceResultCallback completion, JSONObject copied, String message) {
        this.kind = 2;
        this.owner = service;
        this.order = displaySequence;
        this.itemId = authGeneration;
        this.extra = translationMemory;
        this.index = translationKey;
        this.payload = completion;
        this.items = copied;
        this.args = message;
    }

    /**
     * Builds kind 3, which carries the pending session and the config needed to start hosted
     * translation.
     */
    public SessionTask4(SessionService service, long sessionGeneration, String sessionKey, long epoch, PendingSession pending, JSONObject clientConfig, MembershipApiClient membership, ServiceResultCallback completion) {
        this.kind = 3;
        this.owner = service;
        this.order = sessionGeneration;
        this.index = sessionKey;
        this.itemId = epoch;
        this.extra = pending;
        this.items = clientConfig;
        this.payload = membership;
        this.args = completion;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T erases to Throwable, so the original exception propagates
        // unchanged.
        throw (T) thrown;
    }
}
