/*
 * Translates short chat text through a chat-completions endpoint and sends reviewed replies to a
 * live room's chat through a separate HTTP service. A translation passes input validation, a quota
 * reservation in TranslationLimiter, then executeRequest and extractReply. An outgoing reply first
 * goes through reviewAndSendMessage, which translates, reviews and stores a preview keyed by
 * preview id, and later through sendChatMessage, which sends that stored text. The room,
 * recipient, active-call and cancel-supplier maps and closed are guarded by this object's monitor,
 * while the cache and each limiter are locked on themselves. close cancels running calls and
 * clears previews, maps, preflight state and limiter counters.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationChatClient implements AutoCloseable {
    public static final MediaType jsonMediaType;
    /**
     * Built once in the static initializer and shared by every instance.
     */
    public static final HttpClient httpClient;
    public final String endpointUrl;
    public final String apiKey;
    /**
     * Its code is sent as the apiKey query parameter and its name as the x-cookie-header value of
     * chat-send requests.
     */
    public final LanguageInfo sessionCredentials;
    /**
     * Leading '@' stripped; must equal the current room's name ignoring case, and is sent as the
     * chat channel.
     */
    public final String workspaceAccount;
    public final Supplier roomProvider;
    public final Reviewer context;
    public final HttpClient client;
    public final PreviewCache translationCache;
    public final TranslationLimiter translationLimiter;
    public final ReplyRateLimiter sendLimiter;
    public final HashSet activeCalls;
    /**
     * Preview id to recipient label; the label is what sendLimiter decides on.
     */
    public final HashMap messageRecipients;
    /**
     * Preview id to the room value recorded at review time; a send fails unless the current room
     * still has that value.
     */
    public final HashMap messageRooms;
    /**
     * Only calls started with a stillActive supplier appear here; cancelStoppedCalls polls these
     * suppliers.
     */
    public final HashMap callCancelSuppliers;
    /**
     * Set once by close; afterwards checkCancelled turns further work into CHAT_CANCELLED.
     */
    public boolean closed;
    /**
     * Must be non-null with both first and second true before sendChatMessage proceeds; close
     * resets it to null.
     */
    public Flags preflightState;
    public static final String[] languageCodes;
    public static final String[] languageNames;
    public static final Pattern unsafeOutputPattern;

    public TranslationChatClient(final String region, final String workspaceCode, final String apiKey, final String sessionCookie, final String ttTargetIdc, final String workspaceAccount, final Supplier roomProvider, final Reviewer context) {
        this.activeCalls = new HashSet();
        this.messageRecipients = new HashMap();
        this.messageRooms = new HashMap();
        this.callCancelSuppliers = new HashMap();
        // Region and workspace code are checked before the key, so a bad region fails first.
        this.endpointUrl = buildEndpointUrl(region, workspaceCode);
        // The key must be 1 to 4096 printable ASCII characters with no spaces (0x21 to 0x7e).
        if (apiKey == null || !apiKey.matches("[\\x21-\\x7e]{1,4096}")) {
            RequestHandler2.failIllegalArgument("\u8bf7\u4fdd\u5b58\u5343\u95ee\u6587\u672c\u7ffb\u8bd1\u8fde\u63a5");
        }
        this.apiKey = apiKey;
        this.sessionCredentials = ReconnectingSession.buildCredentials(sessionCookie, ttTargetIdc);
        // A null account becomes "" and then fails the pattern below; "@@shop_1" becomes "shop_1".
        this.workspaceAccount = ((workspaceAccount != null) ? workspaceAccount.replaceFirst("^@+", "") : "");
        if (!this.workspaceAccount.matches("[A-Za-z0-9_.]{1,40}")) {
            RequestHandler2.failIllegalArgument("TikTok \u4e3b\u64ad\u8d26\u53f7\u65e0\u6548");
        }
        this.roomProvider = roomProvider;
        this.context = context;
        final HttpClient httpClient = TranslationChatClient.httpClient;
        this.client = httpClient;
        this.translationCache = new PreviewCache(context);
        this.translationLimiter = new TranslationLimiter(context);
        this.sendLimiter = new ReplyRateLimiter(context);
    }

    public static String buildEndpointUrl(final String region, final String workspaceCode) {
        if (!"beijing".equals(region) && !"singapore".equals(region)) {
            RequestHandler2.failIllegalArgument("\u5343\u95ee\u5730\u57df\u65e0\u6548");
            return null;
        }
        final String code = (workspaceCode != null) ? workspaceCode : "";
        if (!code.isEmpty() && (!code.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,126}[A-Za-z0-9])?") || code.length() > 128)) {
            RequestHandler2.failIllegalArgument("\u5343\u95ee\u5de5\u4f5c\u7a7a\u95f4\u65e0\u6548");
            return null;
        }
        final String host = code.isEmpty() ? ("singapore".equals(region) ? "dashscope-intl.aliyuncs.com" : "dashscope.aliyuncs.com") : (code + ("singapore".equals(region) ? ".ap-southeast-1.maas.aliyuncs.com" : ".cn-beijing.maas.aliyuncs.com"));
        return AppUtil.concatThreeStrings("https://", host, "/compatible-mode/v1/chat/completions");
    }

    /**
     * Maps a code to the English name at the same index of the parallel arrays, e.g. "th" to
     * "Thai". "auto" passes only when allowAuto is true, so a target can never be "auto".
     */
    public static String languageName(final String code, final boolean allowAuto) {
        if (allowAuto && "auto".equals(code)) {
            return "auto";
        }
        for (int index = 0; index < TranslationChatClient.languageCodes.length; ++index) {
            if (TranslationChatClient.languageCodes[index].equals(code)) {
                return TranslationChatClient.languageNames[index];
            }
        }
        RequestHandler2.failIllegalArgument("\u8bf7\u9009\u62e9\u652f\u6301\u7684\u516c\u5c4f\u8bed\u8a00");
        return null;
    }

    public static boolean isNonNegativeNumber(final Object value) {
        // NaN and infinities are rejected; 0 is accepted.
        return value instanceof Number && Double.isFinite(((Number)value).doubleValue()) && ((Number)value).doubleValue() >= 0.0;
    }

    /**
     * Rejects null and any control character other than tab, LF and CR, then collapses whitespace
     * runs to one space and trims. The limit counts code points after collapsing, so "  a\r\n b "
     * becomes "a b" (3 code points) and an emoji counts as one.
     */
    public static String normalizeText(final int maxLength, final String value) {
        if (value == null || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
            RequestHandler2.failIllegalArgument("\u6587\u672c\u542b\u65e0\u6548\u5185\u5bb9");
            return null;
        }
        final String text = value.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
        if (text.isEmpty() || text.codePointCount(0, text.length()) > maxLength) {
            RequestHandler2.failIllegalArgument("\u6587\u672c\u4e3a\u7a7a\u6216\u8d85\u8fc7\u957f\u5ea6\u9650\u5236");
            return null;
        }
        return text;
    }

    public static String extractReply(final JSONObject response) throws IOException {
        final JSONArray choices = response.optJSONArray("choices");
        final JSONObject choice = (choices == null) ? null : choices.optJSONObject(0);
        final JSONObject message = (choice == null) ? null : choice.optJSONObject("message");
        // Accepted only if there is exactly one choice, role is assistant, content is a string,
        // finish_reason is stop, function_call is absent or null, refusal is empty, and tool_calls
        // is absent, null or an empty array.
        if (choices == null || choices.length() != 1 || message == null || !"assistant".equals(message.optString("role")) || !(message.opt("content") instanceof String) || !"stop".equals(choice.optString("finish_reason")) || (message.has("function_call") && !message.isNull("function_call")) || !message.optString("refusal", "").isEmpty() || (message.has("tool_calls") && !message.isNull("tool_calls") && (message.optJSONArray("tool_calls") == null || message.optJSONArray("tool_calls").length() > 0))) {
            RequestHandler2.throwIoError("CHAT_OUTPUT_INVALID");
            return null;
        }
        try {
            // Output may be up to 1000 code points, twice the 500 allowed for input.
            final String translation = normalizeText(1000, message.getString("content"));
            if (TranslationChatClient.unsafeOutputPattern.matcher(translation).find()) {
                // This IOException is not caught by the handler below, so callers see
                // CHAT_OUTPUT_UNSAFE rather than CHAT_OUTPUT_INVALID.
                throw new IOException("CHAT_OUTPUT_UNSAFE");
            }
            return translation;
        }
        catch (final JSONException | IllegalArgumentException error) {
            RequestHandler2.throwIoError("CHAT_OUTPUT_INVALID");
            return null;
        }
    }

    public final TaggedText translate(final String sourceText, final String sourceLanguage, final String targetLanguage, final String path, final BooleanSupplier shouldContinue) throws IOException {
        // Text and both language codes are validated before any lock is taken or quota reserved.
        final String normalizedSource = normalizeText(500, sourceText);
        final String sourceName = languageName(sourceLanguage, true);
        final String targetName = languageName(targetLanguage, false);
        synchronized (this) {
            this.checkCancelled();
            if (shouldContinue != null && !shouldContinue.getAsBoolean()) {
                throw new IOException("CHAT_ROOM_CHANGED");
            }
        }
        if (sourceLanguage.equals(targetLanguage)) {
            // Same source and target codes return the normalized text tagged 1 without a request
            // or any quota use.
            return new TaggedText(1, normalizedSource);
        }
        final TranslationLimiter limiter = this.translationLimiter;
        TaggedText permission;
        // Reserve quota for this translation: incoming rate, request count and character budget
        synchronized (limiter) {
            final String sourceKey = sourceLanguage.toLowerCase(Locale.ENGLISH);
            final String targetKey = ((targetLanguage == null) ? "" : targetLanguage).toLowerCase(Locale.ENGLISH);
            if (!sourceKey.isEmpty() && !"auto".equals(sourceKey) && sourceKey.equals(targetKey)) {
                permission = new TaggedText(0, "reply");
            }
            else {
                final long now = System.currentTimeMillis();
                // Drops recorded timestamps that ExpiryFilter treats as expired, so the size check
                // below counts only recent incoming requests.
                limiter.recentTimes.removeIf(new ExpiryFilter(0, now));
                // The outgoing path is exempt from the incoming-rate cap and never adds a
                // timestamp, but still counts toward in-flight requests and the character budget.
                final boolean outgoing = "outgoing".equals(path);
                if (!outgoing && limiter.recentTimes.size() >= limiter.maxRecentIncoming) {
                    permission = new TaggedText(0, "ignore");
                }
                else if (limiter.inFlight >= limiter.maxRequests) {
                    permission = new TaggedText(0, "ignore");
                }
                else {
                    String collapsed = normalizedSource.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
                    if (collapsed.length() > 500) {
                        collapsed = collapsed.substring(0, 500);
                    }
                    // Cost is code points capped at 500 plus 100 overhead: 120 code points cost
                    // 220. With charsUsed 9,900 and maxChars 10,000, 10,120 exceeds the budget and
                    // the request is refused.
                    final int cost = Math.min(500, collapsed.codePointCount(0, collapsed.length())) + 100;
                    final int charsAfter = limiter.charsUsed + cost;
                    if (charsAfter > limiter.maxChars) {
                        permission = new TaggedText(0, "ignore");
                    }
                    else {
                        limiter.inFlight++;
                        limiter.charsUsed = charsAfter;
                        if (!outgoing) {
                            limiter.recentTimes.add(Long.valueOf(now));
                        }
                        permission = new TaggedText(0, "reply");
                    }
                }
            }
        }
        if (!"reply".equals(permission.text)) {
            RequestHandler2.throwIoError("CHAT_TRANSLATION_LIMIT");
            return null;
        }
        try {
            // Fixed model, the English language names from languageName, at most 256 tokens and
            // temperature 0.
            final JSONObject body = new JSONObject().put("model", "qwen-mt-flash").put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", normalizedSource))).put("translation_options", new JSONObject().put("source_lang", sourceName).put("target_lang", targetName)).put("max_tokens", 256).put("temperature", 0);
            final RequestBuilder builder = new RequestBuilder();
            builder.url(this.endpointUrl);
            builder.header("Authorization", "Bearer " + this.apiKey);
            builder.header("Accept", "application/json");
            builder.method("POST", RequestBody.create(body.toString(), TranslationChatClient.jsonMediaType));
            final HttpRequest request = new HttpRequest(builder);
            return new TaggedText(1, extractReply(this.executeRequest(request, shouldContinue)));
        }
        catch (final JSONException error) {
            RequestHandler2.throwIoError("CHAT_INPUT_INVALID");
            return null;
        }
        finally {
            // The reserved request slot is given back however the call ends; the character
            // budget stays spent.
            synchronized (limiter) {
                limiter.inFlight--;
            }
        }
    }

    public final void checkCancelled() {
        if (!this.closed) {
            return;
        }
        RequestHandler2.throwIoError("CHAT_CANCELLED");
    }

    /**
     * Registers the call under the lock so close can cancel it and cancelStoppedCalls can poll
     * stillActive. After parsing, closed and stillActive are checked again, so a close or stop
     * during the request discards the result. Any IOException, including CHAT_RATE_LIMITED from
     * parseResponse, is replaced by CHAT_CANCELLED if closed, else CHAT_REQUEST_FAILED; unchecked
     * errors pass through unchanged.
     */
    public final JSONObject executeRequest(final HttpRequest request, final BooleanSupplier stillActive) throws IOException {
        ActiveCall call;
        synchronized (this) {
            this.checkCancelled();
            if (stillActive != null && !stillActive.getAsBoolean()) {
                throw new IOException("CHAT_AUTOMATION_STOPPED");
            }
            call = new ActiveCall(this.client, request, false);
            this.activeCalls.add(call);
            if (stillActive != null) {
                this.callCancelSuppliers.put(call, stillActive);
            }
        }
        try {
            final HttpResponse response = call.execute();
            final JSONObject parsed;
            try {
                parsed = parseResponse(response);
                synchronized (this) {
                    this.checkCancelled();
                    if (stillActive != null && !stillActive.getAsBoolean()) {
                        throw new IOException("CHAT_AUTOMATION_STOPPED");
                    }
                }
            }
            catch (final Throwable error2) {
                // The response is closed on the failure path too; a failure while closing is
                // attached as suppressed so the first error is the one thrown.
                try {
                    response.close();
                }
                catch (final Throwable error3) {
                    error2.addSuppressed(error3);
                }
                throw error2;
            }
            response.close();
            return parsed;
        }
        catch (final IOException error) {
            throw new IOException(this.closed ? "CHAT_CANCELLED" : "CHAT_REQUEST_FAILED");
        }
        finally {
            // The call is removed only here, after close has cancelled it, so activeCalls never
            // holds a finished call.
            synchronized (this) {
                this.activeCalls.remove(call);
                this.callCancelSuppliers.remove(call);
            }
        }
    }

    public static JSONObject parseResponse(final HttpResponse response) throws IOException {
        // A 429 is reported as CHAT_RATE_LIMITED; any other non-200 code becomes CHAT_HTTP_FAILED.
        if (response.code != 200) {
            throw new IOException((response.code == 429) ? "CHAT_RATE_LIMITED" : "CHAT_HTTP_FAILED");
        }
        final ResponseBody body = response.body;
        // Requires application/json and rejects a declared length over 131072 bytes; readLimited
        // then caps the actual read at the same size.
        if (body == null || body.contentType() == null || !"application".equals(body.contentType().type) || !"json".equals(body.contentType().subtype) || body.contentLength() > 131072L) {
            RequestHandler2.throwIoError("CHAT_RESPONSE_INVALID");
            return null;
        }
        return MembershipApiClient.parseJsonObject(MembershipApiClient.readLimited(body.source().inputStream(), 131072));
    }

    /**
     * The room is captured before translating, because translate runs a network request outside
     * this object's lock; it is compared again under the lock so a room change meanwhile aborts
     * with CHAT_ROOM_CHANGED. Source text is limited to 150 code points.
     */
    public final CacheEntry reviewAndSendMessage(final String messageId, final String recipientLabel, final String sourceText, final String targetLanguage, final JSONObject requestPayload, final String targetIdc, final ConnectionReadyCheck routeValidator, final boolean isFixedReply) throws IOException {
        final String normalizedSource = normalizeText(150, sourceText);
        final TextEntry expectedTarget = this.currentRoom();
        final TaggedText chineseTranslation = this.translate(normalizedSource, "zh", targetLanguage, "outgoing", routeValidator);
        synchronized (this) {
            this.checkCancelled();
            if (!expectedTarget.value.equals(this.currentRoom().value)) {
                throw new IOException("CHAT_ROOM_CHANGED");
            }
            JSONObject review;
            try {
                // Fixed replies skip analysis; otherwise a null requestPayload selects the numeric
                // check and a non-null one the market compliance check with the current time.
                if (isFixedReply) {
                    review = new JSONObject().put("analysisScope", "confirmed-fixed-reply").put("reviewStatus", "not-run-fixed-reply");
                }
                else {
                    final String chineseText = chineseTranslation.text;
                    if (requestPayload == null) {
                        review = ComplianceAnalyzer.analyzeNumericConsistency(normalizedSource, chineseText, targetLanguage);
                    }
                    else {
                        final long nowMillis = System.currentTimeMillis();
                        review = ComplianceAnalyzer.checkMarketCompliance(nowMillis, normalizedSource, chineseText, targetLanguage, targetIdc, requestPayload);
                    }
                }
            }
            catch (final JSONException | IllegalArgumentException error) {
                throw new IOException("CHAT_REVIEW_FAILED");
            }
            // Numbers, prices, promises, refunds, medical claims or contact details need a manual confirmation
            final CacheEntry entry = this.translationCache.createPreview(messageId, normalizedSource, chineseTranslation.text, !isFixedReply && (Pattern.compile("[0-9\uff10-\uff19\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4e24\uffe5$\u20ac\u00a3\u00a5%]|\u4ef7\u683c|\u5e93\u5b58|\u4fdd\u8bc1|\u627f\u8bfa|\u9000\u6b3e|\u9000\u8d27|\u7597\u6548|\u6cbb\u7597|\u8054\u7cfb|\u7535\u8bdd|\u5fae\u4fe1|(?:price|stock|guarantee|promise|refund|medical|contact)", 2).matcher(normalizedSource + " " + chineseTranslation.text).find() || review.optBoolean("requiresSafetyConfirmation", true)), review.toString());
            // Entries for previews the cache no longer reports as confirmed are dropped before the
            // new preview is recorded, so the new entry survives this pruning.
            this.messageRecipients.keySet().removeIf(key -> !this.translationCache.isConfirmed(key));
            this.messageRooms.keySet().removeIf(key -> !this.translationCache.isConfirmed(key));
            // A null label is stored as "anonymous", so sendLimiter always gets a non-null key for
            // previews made here.
            this.messageRecipients.put(entry.previewId, (recipientLabel == null) ? "anonymous" : recipientLabel);
            this.messageRooms.put(entry.previewId, expectedTarget.value);
            return entry;
        }
    }

    public final TextEntry currentRoom() {
        final TextEntry room = (TextEntry) this.roomProvider.get();
        // The provider's entry must be enabled, carry a non-empty value and name the configured
        // account, ignoring case.
        if (!room.enabled || room.value == null || ((String) room.value).isEmpty() || !this.workspaceAccount.equalsIgnoreCase(room.name)) {
            RequestHandler2.throwIoError("CHAT_ROOM_UNCONFIRMED");
            return null;
        }
        return room;
    }

    /**
     * Checks under the lock: not closed, automation not stopped, the room still matches the one
     * recorded at review, and both preflight flags are set. beginSend then marks the preview as
     * sending; a refusal from sendLimiter calls finishSend with false before throwing, because the
     * try below, whose finally normally does this, has not started.
     */
    public final JSONObject sendChatMessage(final String messageId, final boolean allowRetry, final ConnectionReadyCheck routeValidator) throws IOException {
        String targetIdc;
        CacheEntry entry;
        boolean delivered = false;
        synchronized (this) {
            this.checkCancelled();
            if (routeValidator != null && !routeValidator.getAsBoolean()) {
                throw new IOException("CHAT_AUTOMATION_STOPPED");
            }
            targetIdc = (String) this.currentRoom().value;
            if (!targetIdc.equals(this.messageRooms.get(messageId))) {
                throw new IOException("CHAT_ROOM_CHANGED");
            }
            if (this.preflightState == null || !this.preflightState.first || !this.preflightState.second) {
                throw new IOException("CHAT_PREFLIGHT_REQUIRED");
            }
            entry = this.translationCache.beginSend(messageId, allowRetry);
            final boolean sendAllowed = "reply".equals(this.sendLimiter.decide((String) this.messageRecipients.get(messageId)).text);
            if (!sendAllowed) {
                this.translationCache.finishSend(messageId, delivered);
                throw new IOException("CHAT_SEND_LIMIT");
            }
        }
        try {
            final JSONObject message = new JSONObject().put("channel", this.workspaceAccount).put("text", entry.translatedText);
            final RequestBuilder builder = new RequestBuilder();
            final ConnectionConfig chatUrl = new ConnectionConfig();
            // Session code is URL-encoded as UTF-8 into the query.
            chatUrl.parse(null, "https://api.tik.tools/chat-send");
            final ConnectionConfig chatUrlWithQuery = chatUrl.build().newBuilder();
            chatUrlWithQuery.query("apiKey=" + URLEncoder.encode(this.sessionCredentials.code, StandardCharsets.UTF_8));
            builder.url = chatUrlWithQuery.build();
            builder.header("Accept", "application/json");
            builder.header("x-cookie-header", this.sessionCredentials.name);
            builder.method("POST", RequestBody.create(message.toString(), TranslationChatClient.jsonMediaType));
            final HttpRequest chatRequest = new HttpRequest(builder);
            // The room is checked just before the request and again after it, so a room change at
            // either point fails the send.
            if (!targetIdc.equals(this.currentRoom().value)) {
                throw new IOException("CHAT_ROOM_CHANGED");
            }
            final JSONObject response = this.executeRequest(chatRequest, routeValidator);
            // Only a JSON boolean true counts; a string "true" or a missing field gives
            // CHAT_DELIVERY_UNCONFIRMED.
            if (!Boolean.TRUE.equals(response.opt("delivered"))) {
                throw new IOException("CHAT_DELIVERY_UNCONFIRMED");
            }
            synchronized (this) {
                this.checkCancelled();
                if (!targetIdc.equals(this.currentRoom().value)) {
                    throw new IOException("CHAT_ROOM_CHANGED");
                }
            }
            delivered = true;
            // The message id falls back from msg_id to messageId to "".
            return new JSONObject().put("delivered", true).put("messageId", response.optString("msg_id", response.optString("messageId", ""))).put("sourceMessageId", entry.sourceMessageId).put("confirmedVia", response.optString("confirmed_via", ""));
        }
        catch (final JSONException error) {
            throw new IOException("CHAT_RESPONSE_INVALID");
        }
        finally {
            synchronized (this) {
                // After close the previews are already cleared, so the send state is left alone.
                if (!this.closed) {
                    this.translationCache.finishSend(messageId, delivered);
                }
            }
        }
    }

    // Cancels every running call whose automation supplier reports that it should stop
    public final synchronized void cancelStoppedCalls() {
        // Runs under this object's lock, so no call can register or unregister during the loop;
        // only calls started with a supplier are checked.
        for (final Map.Entry entry : (Set<Map.Entry>) this.callCancelSuppliers.entrySet()) {
            if (!((BooleanSupplier) entry.getValue()).getAsBoolean()) {
                ((ActiveCall) entry.getKey()).cancel();
            }
        }
    }

    @Override
    public final synchronized void close() {
        this.closed = true;
        for (final ActiveCall call : (HashSet<ActiveCall>) this.activeCalls) {
            call.cancel();
        }
        synchronized (this.translationCache) {
            ((LinkedHashMap)this.translationCache.previews).clear();
        }
        this.messageRecipients.clear();
        this.messageRooms.clear();
        this.preflightState = null;
        synchronized (this.sendLimiter) {
            this.sendLimiter.lastSeenByText.clear();
            this.sendLimiter.recentTimes.clear();
            this.sendLimiter.lastReplyTime = -4611686018427387904L;
        }
        synchronized (this.translationLimiter) {
            this.translationLimiter.recentTimes.clear();
            this.translationLimiter.inFlight = 0;
            this.translationLimiter.charsUsed = 0;
        }
    }

    static {
        final RegexMatcher mediaTypeHolder = MediaType.e;
        jsonMediaType = TranslationRouteUtils.parseMediaType("application/json; charset=utf-8");
        final HttpClientConfig clientBuilder = MembershipApiClient.DEFAULT_HTTP_CLIENT.newBuilder();
        final TimeUnit unit = TimeUnit.SECONDS;
        // The 10-second duration validated by HttpUtil.checkDuration is stored in the builder's
        // maxRetries field.
        clientBuilder.maxRetries = HttpUtil.checkDuration("timeout", 10L, unit);
        httpClient = new HttpClient(clientBuilder);
        // 19 codes matched by index to the 19 names below; order must stay aligned.
        languageCodes = new String[] { "zh", "en", "th", "vi", "id", "ms", "tl", "my", "km", "lo", "ja", "ko", "es", "pt", "fr", "de", "ar", "hi", "ru" };
        languageNames = new String[] { "Chinese", "English", "Thai", "Vietnamese", "Indonesian", "Malay", "Tagalog", "Burmese", "Khmer", "Lao", "Japanese", "Korean", "Spanish", "Portuguese", "French", "German", "Arabic", "Hindi", "Russian" };
        // Rejects model output that carries role prefixes, chat-template tokens or tool-call JSON
        unsafeOutputPattern = Pattern.compile("^(?:system|developer|assistant|tool|translation|translated text|\u7ffb\u8bd1\u7ed3\u679c|\u8bd1\u6587)\\s*[:\uff1a]|<\\|(?:im_start|im_end|system|developer|assistant|tool)(?:\\|>|_)|^\\s*(?:```(?:json)?\\s*)?\\{[^{}]{0,400}\\\"(?:role|tool_calls|function_call)\\\"\\s*:", 66);
    }
}
