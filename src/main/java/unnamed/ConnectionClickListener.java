/*
 * Handles a click on one connection row, with mode choosing the action: modes 0 and 1 store
 * connectionId as the "route_id" or "voice" session setting, mode 2 runs a live check of the
 * connection, mode 3 opens it for editing, mode 4 makes it the selected connection, and any other
 * mode asks before deleting it. The check runs its state checks on the calling thread, then opens
 * a WebSocket with a 12000 ms timeout task posted to the main looper. Its outcome goes through
 * SessionRequest.postResult or SessionService.notifyResult to a ResponseHandler.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds the activity, the connection id and the mode in final fields, so a listener acts on the
 * same connection in the same way on every click.
 */
public final class ConnectionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String connectionId;
    /**
     * Selects the branch in onClick: 0 to 4 each have their own case, and every other value falls
     * to the delete confirmation.
     */
    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                String option = this.connectionId;
                String[] regionIds = MainActivity.REGION_IDS;
                // The dialog is dismissed only when updateSessionSetting returns true; on false it
                // stays open.
                if (activity.updateSessionSetting(option, "route_id")) {
                    Dialog dialog = activity.dialog;
                    if (dialog != null) dialog.dismiss();
                }
                break;
            }

            case 1: {
                MainActivity activity1 = this.activity;
                String option1 = this.connectionId;
                String[] regionIds1 = MainActivity.REGION_IDS;
                // Same as mode 0 but with the "voice" key.
                if (activity1.updateSessionSetting(option1, "voice")) {
                    Dialog dialog = activity1.dialog;
                    if (dialog != null) dialog.dismiss();
                }
                break;
            }

            case 2: {
                MainActivity activity2 = this.activity;
                String connectionId = this.connectionId;
                SessionService sessionService = activity2.sessionService;
                // A check needs a session service; without one a message is shown and nothing else
                // happens.
                if (sessionService == null) {
                    activity2.showMessage("请先停止同传，直播画面可以继续");
                    return;
                }
                SessionState sessionState = activity2.sessionState;
                // Checking is refused while translation runs or the state is "PREPARING"; a null
                // sessionState lets the check go on.
                if (sessionState != null && (sessionState.translating || "PREPARING".equals(sessionState.state))) {
                    activity2.showMessage("请先停止同传，直播画面可以继续");
                    return;
                }
                // draftLabel works as the in-progress marker: a non-null value means a check is
                // pending, so a second click is turned away.
                if (activity2.draftLabel != null) {
                    activity2.showMessage("检查进行中，请稍候");
                    return;
                }
                // Marks the check as running before the remaining exits, each of which reports
                // through callback or starts the socket instead of returning silently.
                activity2.draftLabel = connectionId;
                ResponseHandler callback = new ResponseHandler(activity2, 5);
                if (!sessionService.canChangeConnection()) {
                    sessionService.notifyResult(callback, false, "请先停止同传，直播画面可以继续", null);
                    return;
                }
                if (sessionService.account == null || sessionService.store == null) {
                    sessionService.notifyResult(callback, false, "请先登录", null);
                    return;
                }
                String returnedConnectionId = connectionId;
                JSONObject selectedConnection;
                try {
                    // loadConnectionConfig or findConnection may throw; any failure there is
                    // reported as a read failure, and a null result as a missing connection.
                    selectedConnection = ResultHelper.findConnection(returnedConnectionId, sessionService.loadConnectionConfig());
                } catch (Exception failure) {
                    sessionService.notifyResult(callback, false, "连接读取失败", null);
                    return;
                }
                if (selectedConnection == null) {
                    sessionService.notifyResult(callback, false, "连接不存在", null);
                    return;
                }
                // The epoch, the account access token and selectionKey are captured at click time
                // and carried by SessionRequest into the ConnectionCheckTask it later posts.
                long epoch = sessionService.authEpoch;
                String sessionToken = sessionService.account.optString("access_token");
                String selectionKey = sessionService.contentKey(selectedConnection);
                long now = SystemClock.elapsedRealtime();
                // A cached check result is reused until it expires
                TimedEntry pendingReply = (TimedEntry) sessionService.pendingResults.get(selectionKey);
                // timestamp is compared with elapsedRealtime, so an entry with timestamp 5000
                // answers clicks while now is below 5000 without sending any request, and is
                // ignored from then on.
                if (pendingReply != null && pendingReply.timestamp > now) {
                    sessionService.notifyResult(callback, pendingReply.isFinal, pendingReply.text, null);
                    return;
                }

                // Without a "config" object no request can be built, so the check ends here.
                JSONObject connectionConfig = selectedConnection.optJSONObject("config");
                if (connectionConfig == null) {
                    sessionService.notifyResult(callback, false, "连接配置无效", null);
                    return;
                }

                // Missing fields default to target "en" and provider "qwen"; any provider value
                // other than "qwen" takes the second branch below.
                String targetLanguage = selectedConnection.optString("targetLanguage", "en");
                String provider = selectedConnection.optString("provider", "qwen");

                SessionRequest sessionRequest;
                // This constructor overload stores sessionToken in action and selectionKey in
                // params; postResult reads the fields back in those roles.
                sessionRequest = new SessionRequest(sessionService, epoch, sessionToken, returnedConnectionId, selectionKey, callback);
                HttpClient httpClient;
                if ("qwen".equals(provider)) {
                    String resourceId = connectionConfig.optString("region", "");
                    String workspaceId = connectionConfig.optString("workspaceId", "");
                    // sessionToken is now reused for the config's apiKey, which becomes the Bearer
                    // value below; the account token is already held by sessionRequest.
                    sessionToken = connectionConfig.optString("apiKey", "");
                    // The same flag object goes to both the timeout task and the WebSocket
                    // listener.
                    AtomicBoolean finished = new AtomicBoolean();
                    String url;
                    try {
                        // Either builder may throw on a bad region, workspace or language;
                        // resourceId is then reused to hold the session-update JSON text handed to
                        // the listener.
                        url = FrameBuffers.buildRealtimeUrl(resourceId, workspaceId);
                        resourceId = FrameBuffers.buildSessionUpdate(targetLanguage, false, null, null).toString();
                    } catch (Exception failure) {
                        sessionRequest.postResult("连接配置无效，请检查区域、业务空间和目标语言", false);
                        return;
                    }
                    HttpClientConfig builder = new HttpClientConfig();
                    builder.connectTimeout(8L, TimeUnit.SECONDS);
                    builder.readTimeout(0L, TimeUnit.MILLISECONDS);
                    // Redirects and connection retries are turned off for this check client.
                    builder.followRedirects = false;
                    builder.followSslRedirects = false;
                    builder.retryOnConnectionFailure = false;
                    httpClient = new HttpClient(builder);
                    RequestBuilder builder2 = new RequestBuilder();
                    builder2.url(url);
                    builder2.header("Authorization", "Bearer " + sessionToken);
                    builder2.header("X-DashScope-WorkSpace", workspaceId);
                    HttpRequest request = new HttpRequest(builder2);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The timeout task is posted before the socket opens, so it runs 12000 ms
                    // later on the main looper whatever the connection does; this branch passes 1,
                    // the other branch 0.
                    handler.postDelayed(new TimeoutCheckTask(httpClient, finished, handler, sessionRequest, 1), 12000L);
                    httpClient.newWebSocket(request, new ConnectionCheckListener(finished, resourceId, httpClient, handler, sessionRequest));
                    return;
                }

                String resourceId = connectionConfig.optString("resourceId", "");
                String apiKey = connectionConfig.optString("apiKey", "");
                String appId = connectionConfig.optString("appId", "");
                String appKey = connectionConfig.optString("appKey", "");
                String accessKey = connectionConfig.optString("accessKey", "");
                if (apiKey == null) apiKey = "";
                if (appId == null) appId = "";
                if (appKey == null) appKey = "";
                if (accessKey == null) accessKey = "";

                boolean hasApiKey = !apiKey.isEmpty();
                // Credentials are accepted in two forms: a non-empty apiKey, or accessKey together
                // with appId or appKey. Example: appId "a", appKey "", accessKey "k" passes; appId
                // "a" with an empty accessKey fails when apiKey is also empty.
                boolean hasAkMode = (!appId.isEmpty() || !appKey.isEmpty()) && !accessKey.isEmpty();
                if (!hasApiKey && !hasAkMode) {
                    sessionRequest.postResult("请填写豆包 API Key，或应用凭据组合（appId/appKey 与 accessKey）", false);
                    return;
                }

                // The target language is checked against the catalog entry "volcengine" before any
                // connection is made.
                if (!ProviderCatalog.supportsTargetLanguage("volcengine", targetLanguage)) {
                    sessionRequest.postResult("豆包不支持该目标语言", false);
                    return;
                }

                // An empty or missing resourceId falls back to a fixed default, and the
                // 256-character limit then applies to whichever value is used.
                if (resourceId == null || resourceId.isEmpty())
                    resourceId = "volc.service_type.10053";

                if (resourceId.length() > 256) {
                    sessionRequest.postResult("豆包资源标识过长", false);
                    return;
                }

                // One random UUID serves as both the X-Api-Connect-Id header and the id inside the
                // start frame, so the two agree.
                String connectionId2 = UUID.randomUUID().toString();
                byte[] startFrame;
                try {
                    // The start frame is built once here, before the socket opens, and
                    // HandshakeListener receives it together with the connect id.
                    startFrame = ResultHelper.buildSessionConfig(connectionId2, "s2t", targetLanguage, null);
                } catch (Exception e) {
                    sessionRequest.postResult("豆包连接参数无效", false);
                    return;
                }

                AtomicBoolean closed = new AtomicBoolean();
                HttpClientConfig builder = new HttpClientConfig();
                builder.connectTimeout(8L, TimeUnit.SECONDS);
                builder.readTimeout(0L, TimeUnit.MILLISECONDS);
                builder.followRedirects = false;
                builder.followSslRedirects = false;
                builder.retryOnConnectionFailure = false;

                httpClient = new HttpClient(builder);
                RequestBuilder builder2 = new RequestBuilder();
                builder2.url("wss://openspeech.bytedance.com/api/v4/ast/v2/translate");
                builder2.header("X-Api-Resource-Id", resourceId);
                builder2.header("X-Api-Connect-Id", connectionId2);

                // Only non-empty credentials become headers, so an absent field sends no header at
                // all rather than an empty one.
                if (!apiKey.isEmpty()) builder2.header("X-Api-Key", apiKey);
                if (!appId.isEmpty()) builder2.header("X-Api-App-Id", appId);
                if (!appKey.isEmpty()) builder2.header("X-Api-App-Key", appKey);
                if (!accessKey.isEmpty()) builder2.header("X-Api-Access-Key", accessKey);

                Handler handler = new Handler(Looper.getMainLooper());
                // Same 12000 ms timeout as the other branch, passing 0 and sharing closed with
                // HandshakeListener.
                handler.postDelayed(new TimeoutCheckTask(httpClient, closed, handler, sessionRequest, 0), 12000L);
                httpClient.newWebSocket(new HttpRequest(builder2),
                        new HandshakeListener(closed, startFrame, httpClient, handler, sessionRequest, connectionId2));
                return;
            }
            case 3: {
                MainActivity activity2 = this.activity;
                String connectionId = this.connectionId;
                String[] regionIds = MainActivity.REGION_IDS;
                // The edit screen starts from this connection with the draft language and output
                // mode cleared, so no draft from an earlier edit carries over.
                activity2.editingConnectionId = connectionId;
                activity2.draftTargetLanguage = null;
                activity2.draftOutputMode = null;
                activity2.navigateTo(ScreenRoute.CONNECTION_EDIT);
                break;
            }
            case 4: {
                MainActivity activity3 = this.activity;
                String connectionId1 = this.connectionId;
                SessionService sessionService1 = activity3.sessionService;
                // With no session service nothing happens, not even a list refresh.
                if (sessionService1 != null) {
                    // When the connection cannot be changed or no account or store is loaded, the
                    // save is skipped, but the list and UI below are still refreshed.
                    if (sessionService1.canChangeConnection() && sessionService1.account != null && sessionService1.store != null) {
                        try {
                            JSONObject connections = sessionService1.loadConnectionConfig();
                            JSONObject conn = ResultHelper.findConnection(connectionId1, connections);
                            if (conn == null)
                                throw new IllegalArgumentException("连接不存在");

                            // The change is made on a copy parsed from the loaded text, and
                            // validateConfig runs before saveAccount, so a throw from it stops the
                            // save and leaves connections unchanged.
                            JSONObject newConnections = new JSONObject(connections.toString());
                            newConnections.put("selectedConnectionId", connectionId1);
                            ResultHelper.validateConfig(newConnections);
                            sessionService1.store.saveAccount(
                                    sessionService1.account.getString("account_id"),
                                    newConnections
                            );

                            sessionService1.status.message = "已切换使用中的连接";
                            sessionService1.publishStatus();
                        } catch (Exception e) {
                            // Any failure, including an unknown id, is reported through the status
                            // message rather than a dialog.
                            sessionService1.status.message = "切换失败：" + SessionService.errorMessage(e);
                            sessionService1.publishStatus();
                        }
                    }
                    activity3.refreshConnectionList();
                    activity3.refreshUi();
                }
                break;
            }
            default: {
                MainActivity activity4 = this.activity;
                String connectionId = this.connectionId;
                SessionService sessionService = activity4.sessionService;
                if (sessionService != null) {
                    // A list of one or zero connections cannot shrink, so deletion is refused
                    // before the dialog opens.
                    if (sessionService.connections().length() <= 1) {
                        activity4.showMessage("至少保留一条连接");
                        break;
                    }
                    // Deletion happens only in ChoiceListener mode 2 when the positive button is
                    // pressed; the negative button has no listener.
                    new AlertDialog.Builder(activity4).setTitle("删除这条连接？")
                            .setMessage("删除后不可恢复；使用中的连接会回退到列表第一条。")
                            .setPositiveButton("删除", new ChoiceListener(2, activity4, connectionId))
                            .setNegativeButton("取消", null).show();
                }
                break;
            }
        }
    }

    public ConnectionClickListener(MainActivity activity, String connectionId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.connectionId = connectionId;
    }
}
