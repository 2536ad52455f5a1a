package unnamed;

import java.io.IOException;

import org.json.JSONObject;

/** Defers a JSON request for the given path and flag until a client is supplied. */
public final class JsonQueryCall implements JsonSource {public final String path; public final boolean forceRefresh;
public JsonQueryCall(String path, boolean forceRefresh) { this.path = path; this.forceRefresh = forceRefresh; }
/**
 * Every call issues a new request with null as the third argument; nothing is cached here.
 */
@Override public final JSONObject readJson(TranslationChatClient client) throws IOException { return client.sendChatMessage(path, forceRefresh, null); }
}
