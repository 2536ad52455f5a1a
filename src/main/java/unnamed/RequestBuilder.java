package unnamed;

import java.util.ArrayList;

/**
 * Fields of an HttpRequest being built: url, method (GET unless set), headers and body.
 */
public final class RequestBuilder {
    public BodyListener url;
    public String method = "GET";
    public SampleWindow headers = new SampleWindow();
    public RequestBody body;

    /** ws and wss URLs are taken as http and https. */
    public RequestBuilder url(String url) {
        this.url = BodyListener.get(url);
        return this;
    }

    /** Sets name to value alone, replacing any earlier values of name. */
    public RequestBuilder header(String name, String value) {
        ArrayList samples = this.headers.samples;
        for (int i = samples.size() - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase((String) samples.get(i))) {
                samples.remove(i + 1);
                samples.remove(i);
            }
        }
        samples.add(name);
        samples.add(value.trim());
        return this;
    }

    public RequestBuilder method(String method, RequestBody body) {
        if (method.isEmpty()) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        this.method = method;
        this.body = body;
        return this;
    }
}
