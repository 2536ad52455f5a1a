/*
 * Runs one streaming text-to-speech session over a WebSocket. The constructor checks the wait
 * time, builds authenticated request headers and an HTTP client, and wraps the session state in a
 * BidirectionalTtsSession. sendText normalizes the text and lets only one sentence be pending at a
 * time. Socket callbacks report to the main thread through runOnMain. The atomic flags closed,
 * finished, sentencePending and receiveLimitExceeded carry state between threads, and finished
 * makes releaseResources run its teardown only once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class BytedanceTtsSocket extends Preconditions {
  public final long timeoutMillis;
  /**
   * Total bytes accepted from the socket before onMessage cuts the session off.
   */
  public final long maxReceiveBytes;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final AtomicBoolean closed = new AtomicBoolean();
  public final AtomicBoolean finished = new AtomicBoolean();
  /**
   * Set by sendText and cleared by releaseResources; a second sendText while it is set fails.
   */
  public final AtomicBoolean sentencePending = new AtomicBoolean();
  public final AtomicBoolean receiveLimitExceeded = new AtomicBoolean();
  /**
   * Running totals that onMessage checks against maxReceiveBytes and the 8,192-message cap.
   */
  public final AtomicLong receivedBytes = new AtomicLong();
  public final AtomicInteger receivedChunks = new AtomicInteger();
  public final HttpClient httpClient;
  public final BidirectionalTtsSession session;
  public HttpRequest connection;
  public final TtsTask timeoutTask = new TtsTask(this, 0);
  public final TtsTask keepAliveTask = new TtsTask(this, 1);
  /**
   * Volatile so that cancel and releaseResources on any thread see the latest socket; both copy it
   * to a local before cancelling.
   */
  public volatile WebSocketConnection socket;

  public BytedanceTtsSocket(JSONObject credentials, String language, String voice, double speed,
                     long timeoutMillis, SocketListener listener) {
    // Only waits from 1,000 to 120,000 ms inclusive are accepted, and the check runs before any
    // client or session is built.
    if (timeoutMillis < 1_000 || timeoutMillis > 120_000) {
      Failures.failIllegalArgument("配音等待时长无效");
    }
    this.timeoutMillis = timeoutMillis;
    // Receive budget grows with the allowed wait time, capped at 5,760,000 bytes.
    long forwardedBytes = Math.min(5_760_000L, 48L * timeoutMillis);
    // The limit adds 1,048,576 bytes to the forwarded budget: a 30,000 ms wait gives 1,440,000 +
    // 1,048,576 = 2,488,576 bytes, and at the 120,000 ms maximum the forwarded part reaches the
    // 5,760,000 cap exactly.
    maxReceiveBytes = forwardedBytes + 1_048_576;
    // The same id goes into the request-id header and into the session.
    String connectionIdentifier = UUID.randomUUID().toString();
    RequestBuilder headerBuilder = new RequestBuilder();
    headerBuilder.url("wss://openspeech.bytedance.com/api/v3/tts/bidirection");
    for (Map.Entry<String, String> header :
        buildHeaders(connectionIdentifier, credentials).entrySet()) {
      headerBuilder.header(header.getKey(), header.getValue());
    }
    connection = new HttpRequest(headerBuilder);
    HttpClientConfig builder = new HttpClientConfig();
    // The connect timeout is the wait time, capped at 8,000 ms.
    builder.setConnectTimeout(Math.min(timeoutMillis, 8_000), TimeUnit.MILLISECONDS);
    builder.setReadTimeout(0, TimeUnit.MILLISECONDS);
    builder.followSslRedirects = false;
    builder.hostnameVerifierEnabled = true;
    builder.retryOnConnectionFailure = false;
    // Pings every 15 seconds; checkDuration checks the value under the name "interval".
    builder.pingIntervalMillis = HttpUtil.checkDuration("interval", 15L, TimeUnit.SECONDS);
    httpClient = new HttpClient(builder);
    // The session receives the resolved voice and the forwarded byte budget, not maxReceiveBytes,
    // and reports through an AccountClient that wraps the listener.
    session =
        new BidirectionalTtsSession(
            connectionIdentifier,
            resolveVoice(language, voice),
            speed,
            forwardedBytes,
            new AccountClient(this, listener, 7, false));
  }

  /**
   * Runs r inline on the main thread, before this method returns; from any other thread r is
   * posted to the main looper and runs later.
   */
  public void runOnMain(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      mainHandler.post(r);
    }
  }

  /**
   * Can be called repeatedly: closed and sentencePending are set on every call, but only the call
   * that flips finished from false to true runs the teardown below.
   */
  public static void releaseResources(BytedanceTtsSocket parent) {
    parent.closed.set(true);
    parent.sentencePending.set(false);
    if (!parent.finished.compareAndSet(false, true)) {
      return;
    }
    // Discards posted main-thread tasks that have not run yet.
    parent.mainHandler.removeCallbacksAndMessages(null);
    parent.connection = null;
    // The field is cleared before the cancel, so code that reads it later sees null.
    WebSocketConnection current = parent.socket;
    parent.socket = null;
    if (current != null) {
      current.cancel();
    }
    // Cancel every running call before shutting down the executor.
    EglSurfaceSlot dispatcher = parent.httpClient.dispatcher;
    // Holding the dispatcher lock stops its queue from changing while it is iterated.
    synchronized (dispatcher) {
      // AsyncCall entries have their inner call cancelled; every other entry is cast to ActiveCall
      // and cancelled directly.
      for (Object call : dispatcher.target) {
        if (call instanceof AsyncCall) {
          ((AsyncCall) call).call.cancel();
        } else {
          ((ActiveCall) call).cancel();
        }
      }
    }
    // Idle pooled connections are evicted, and the executor is shut down only after the calls that
    // use it have been cancelled.
    parent.httpClient.pool.evictAll();
    ((ThreadPoolExecutor) dispatcher.executor()).shutdown();
  }

  /**
   * The text is normalized first, so invalid text fails even on a closed socket. A closed socket
   * then fails without touching sentencePending, and the compareAndSet lets only one sentence be
   * pending. The send itself runs on the main thread.
   */
  public void sendText(String rawText) {
    String text = normalizeText(rawText);
    if (closed.get()) {
      Failures.failIllegalState("配音连接已关闭");
    }
    if (!sentencePending.compareAndSet(false, true)) {
      Failures.failIllegalState("上一句配音尚未结束");
    }
    runOnMain(new TtsNotification(this, text, 0));
  }

  /**
   * Cancels the socket at once on the calling thread and then lets the session react on the main
   * thread; unlike releaseResources it leaves finished unset.
   */
  public void cancel() {
    closed.set(true);
    WebSocketConnection current = socket;
    if (current != null) {
      current.cancel();
    }
    runOnMain(new TaskRunner2(7, session));
  }

  /**
   * Builds headers in insertion order: the resource id, with a default when the configured one is
   * blank, then the request id, a fresh connect id and the credentials. A non-empty API key is the
   * only credential sent; otherwise an access key and at least one of app id or app key are
   * required.
   */
  public static LinkedHashMap<String, String> buildHeaders(
      String connectionIdentifier, JSONObject order) {
    if (order == null) Failures.failIllegalArgument("请先配置豆包配音凭据");
    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    headers.put(
        "X-Api-Resource-Id",
        validateResourceId(order.optString("ttsResourceId"), "seed-tts-2.0"));
    // A random UUID is 36 characters of hex digits and hyphens, so it passes this check unchanged
    // and the empty fallback is not used.
    headers.put("X-Api-Request-Id", validateResourceId(connectionIdentifier, ""));
    headers.put("X-Api-Connect-Id", UUID.randomUUID().toString());
    String apiKey = validateToken("apiKey", order);
    if (!apiKey.isEmpty()) {
      headers.put("X-Api-Key", apiKey);
      return headers;
    }
    String accessKey = validateToken("accessKey", order);
    String appId = validateToken("appId", order);
    String appKey = validateToken("appKey", order);
    if (accessKey.isEmpty() || (appId.isEmpty() && appKey.isEmpty())) {
      Failures.failIllegalArgument("豆包配音需要 API Key，或应用标识与 Access Key");
    }
    // When only one of app id and app key is set, it fills both headers: appId "a1" with no appKey
    // sends "a1" as both.
    headers.put("X-Api-App-Id", appId.isEmpty() ? appKey : appId);
    headers.put("X-Api-App-Key", appKey.isEmpty() ? appId : appKey);
    headers.put("X-Api-Access-Key", accessKey);
    return headers;
  }

  /**
   * A missing key reads as empty and is accepted. The trimmed value must be at most 256
   * characters, all printable ASCII from 0x21 to 0x7E, so inner spaces fail.
   */
  public static String validateToken(String key, JSONObject credentials) {
    String value = credentials.optString(key, "").trim();
    if (value.length() > 256 || !value.matches("[\\x21-\\x7e]*")) {
      Failures.failIllegalArgument("豆包配音凭据格式无效");
    }
    return value;
  }

  /**
   * A null or blank value returns the fallback without checks. Any other value must be at most 160
   * letters, digits, dots, underscores, colons or hyphens.
   */
  public static String validateResourceId(String value, String fallback) {
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) {
      return fallback;
    }
    if (normalized.length() > 160 || !normalized.matches("[A-Za-z0-9._:-]+")) {
      Failures.failIllegalArgument("配音标识格式无效");
    }
    return normalized;
  }

  /**
   * The 4,000-character limit applies to the raw text before whitespace is collapsed. Each run of
   * whitespace becomes one space, so a tab and a newline between two words leave one space; text
   * of only whitespace fails.
   */
  public static String normalizeText(String value) {
    if (value.length() > 4_000) {
      Failures.failIllegalArgument("每次配音正文不得超过 4000 字符");
    }
    String normalized = value.replaceAll("\\s+", " ").trim();
    if (normalized.isEmpty()) {
      Failures.failIllegalArgument("配音正文不能为空");
    }
    return normalized;
  }

  /**
   * English uses the configured voice if it passes validateResourceId, or a default when it is
   * blank. Portuguese, German and French have fixed voices, and Spanish, Japanese and Indonesian
   * share one. Any other language fails.
   */
  public static String resolveVoice(String language, String configuredVoice) {
    if ("en".equals(language)) {
      return validateResourceId(configuredVoice, "en_female_dacey_uranus_bigtts");
    } else if ("pt".equals(language)) {
      return "pt_female_bv173_uranus_bigtts";
    } else if ("de".equals(language)) {
      return "de_female_bv081_uranus_bigtts";
    } else if ("fr".equals(language)) {
      return "fr_female_fr_bv078_uranus_bigtts";
    } else if ("es".equals(language) || "ja".equals(language) || "id".equals(language)) {
      return "zh_female_vv_uranus_bigtts";
    }
    Failures.failIllegalArgument("该语言尚未开放独立配音");
    return "";
  }

  /**
   * Maps a speed multiplier to an offset from normal: 0.5 gives -50, 1.0 gives 0, 1.25 gives 25
   * and 2.0 gives 100. NaN and infinities fail the isFinite check, and the clamp keeps the result
   * within -50 to 100.
   */
  public static int speedToRate(double speed) {
    if (!Double.isFinite(speed) || speed < 0.5 || speed > 2.0) {
      Failures.failIllegalArgument("语速应为 0.5 至 2.0 倍");
    }
    long value = Math.round((speed - 1) * 100);
    return (int) Math.max(-50, Math.min(100, value));
  }

  /**
   * Sample greeting for each of the seven codes that isSupportedLanguage accepts; any other code
   * fails.
   */
  public static String welcomeText(String language) {
    if ("en".equals(language)) {
      return "Welcome to today\'s live stream.";
    } else if ("pt".equals(language)) {
      return "Bem-vindos à transmissão ao vivo de hoje.";
    } else if ("de".equals(language)) {
      return "Willkommen zu unserem heutigen Livestream.";
    } else if ("fr".equals(language)) {
      return "Bienvenue dans notre direct d’aujourd’hui.";
    } else if ("es".equals(language)) {
      return "Bienvenidos a la transmisión en vivo de hoy.";
    } else if ("ja".equals(language)) {
      return "今日のライブ配信へようこそ。";
    }
    if ("id".equals(language)) {
      return "Selamat datang di siaran langsung hari ini.";
    }
    Failures.failIllegalArgument("该语言尚未开放配音试听");
    return "";
  }

  /**
   * The same seven codes that resolveVoice and welcomeText handle.
   */
  public static boolean isSupportedLanguage(String language) {
    return "en".equals(language)
        || "pt".equals(language)
        || "es".equals(language)
        || "ja".equals(language)
        || "id".equals(language)
        || "de".equals(language)
        || "fr".equals(language);
  }

  @Override
  public void onOpen(WebSocketConnection connection) {
    // A socket that opens after close or cancel is cancelled at once and not used.
    if (closed.get()) {
      connection.cancel();
      return;
    }
    runOnMain(new TtsTask(this, 2));
  }

  @Override
  public void onMessage(WebSocketConnection connection, ByteString message) {
    // Once a limit has tripped, later messages are ignored.
    if (closed.get() || receiveLimitExceeded.get()) return;
    // Three limits, checked in order: a single message over 1,048,576 bytes, a running total over
    // maxReceiveBytes, or more than 8,192 messages. Because of short-circuiting, an oversized
    // message is never added to receivedBytes, and a total overrun is not counted as a chunk.
    if (message.size() > 1_048_576
        || receivedBytes.addAndGet(message.size()) > maxReceiveBytes
        || receivedChunks.incrementAndGet() > 8_192) {
      // The flag is set before the cancel, so messages that are still in flight fail the check
      // above.
      receiveLimitExceeded.set(true);
      connection.cancel();
      runOnMain(new TtsNotification(this, "配音响应超过本次接收上限", 1));
      return;
    }
    runOnMain(new DispatchTask(18, this, message));
  }

  @Override
  public void onMessage(WebSocketConnection connection, String text) {
    // Any text frame is reported as an unsupported response; this method does not cancel the
    // socket.
    runOnMain(new TtsNotification(this, "配音服务返回了不支持的文本响应", 1));
  }

  @Override
  public void onClosing(WebSocketConnection connection, int status, String reason) {
    // Answers the server's close with the normal status 1000 and then reports that the session
    // stopped; nothing here reconnects.
    connection.close(1000, "closed");
    runOnMain(new TtsNotification(this, "配音连接提前关闭，已停止；不会自动重试", 1));
  }

  @Override
  public void onClosed(WebSocketConnection connection, int status, String reason) {
    runOnMain(new TtsNotification(this, "配音连接已关闭", 1));
  }

  @Override
  public void onFailure(
      WebSocketConnection connection, Exception error, HttpResponse response) {
    String message;
    // A null response gets a generic message about network and credentials; otherwise the HTTP
    // status code is shown, such as "HTTP 403".
    if (response == null) {
      message = "配音连接失败，请检查网络和配音凭据";
    } else {
      message = "配音连接被拒绝（HTTP " + response.code + "）";
    }
    runOnMain(new TtsNotification(this, message, 1));
  }
}
