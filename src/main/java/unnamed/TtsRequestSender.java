/*
 * Opens the TTS websocket: connect builds a request for the URL on the shared HTTP client and
 * keeps the returned connection, with a HostedSocketListener tied to this sender and the
 * AccountClient.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class TtsRequestSender {//收发 请求和响应
    public final SessionService service;
    /**
     * Volatile so a connection stored by connect is visible to other threads.
     */
    public volatile WebSocketConnection connection;//连接对象

    public TtsRequestSender(SessionService service) {
        this.service = service;
    }

    public final void connect(AccountClient client, String url) {
        HttpClient httpClient = SessionService.HTTP_CLIENT;
        RequestBuilder builder = new RequestBuilder();
        builder.url(url);
        connection = httpClient.openSocket(new HttpRequest(builder), new HostedSocketListener(1, this, client));
    }

}
