package unnamed;

import java.util.List;

/**
 * One step of a call's interceptor chain: request is what this step is asked to send, and
 * proceed hands a request on to the next interceptor.
 */
public final class Request {
    public final ActiveCall call;
    public final List<CallFactory> interceptors;
    public final int index;
    public final HttpRequest request;

    public Request(ActiveCall call, List<CallFactory> interceptors, int index, HttpRequest request) {
        this.call = call;
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    public HttpResponse proceed(HttpRequest request) {
        if (this.index >= this.interceptors.size()) {
            throw new IllegalStateException("Check failed.");
        }
        CallFactory interceptor = this.interceptors.get(this.index);
        HttpResponse response = interceptor.newCall(new Request(this.call, this.interceptors, this.index + 1, request));
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }
        return response;
    }
}
